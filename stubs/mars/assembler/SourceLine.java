/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.assembler;

import mars.MIPSprogram;

public class SourceLine
{
    private final String source;
    private final int line;

    /** The stand-in takes a line's file from the program that assembles it, so program is not kept. */
    public SourceLine(String source, MIPSprogram program, int line)
    {
        this.source = source;
        this.line = line;
    }

    public String getSource()
    {
        return source;
    }

    public int getLineNumber()
    {
        return line;
    }
}
