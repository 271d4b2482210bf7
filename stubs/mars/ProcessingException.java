/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars;

public class ProcessingException extends Exception
{
    private final ErrorList errors;

    public ProcessingException(ErrorList errors)
    {
        super(errors.generateErrorAndWarningReport());
        this.errors = errors;
    }

    public ErrorList errors()
    {
        return errors;
    }
}
