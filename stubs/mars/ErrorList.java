/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars;

import java.util.ArrayList;

public class ErrorList
{
    private final ArrayList<ErrorMessage> messages = new ArrayList<ErrorMessage>();

    public ArrayList<ErrorMessage> getErrorMessages()
    {
        return messages;
    }

    public String generateErrorAndWarningReport()
    {
        StringBuilder report = new StringBuilder();
        for (ErrorMessage m : messages)
        {
            report.append(String.format("Error in %s line %d: %s%n", m.getFilename(), m.getLine(),
                    m.getMessage()));
        }
        return report.toString();
    }
}
