/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars;

public class ErrorMessage
{
    private final String filename;
    private final int line;
    private final String message;

    ErrorMessage(String filename, int line, String message)
    {
        this.filename = filename;
        this.line = line;
        this.message = message;
    }

    /** The stand-in reports errors only, never warnings. */
    public boolean isWarning()
    {
        return false;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getLine()
    {
        return line;
    }

    public String getMessage()
    {
        return message;
    }
}
