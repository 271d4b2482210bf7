/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars;

/**
 * One assembled instruction: its source line, its address and, once assembled, its operands as
 * numbers (register numbers, immediates and addresses).
 */
public class ProgramStatement
{
    final MIPSprogram program;
    final int line;
    final String source;
    final int address;
    final String mnemonic;
    final String[] operands;
    int[] args;

    ProgramStatement(MIPSprogram program, int line, String source, int address, String mnemonic,
            String[] operands)
    {
        this.program = program;
        this.line = line;
        this.source = source;
        this.address = address;
        this.mnemonic = mnemonic;
        this.operands = operands;
    }

    public String getSource()
    {
        return source;
    }

    public int getAddress()
    {
        return address;
    }
}
