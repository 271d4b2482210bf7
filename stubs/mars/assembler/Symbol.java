/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.assembler;

public class Symbol
{
    private final int address;
    private final boolean data;

    public Symbol(int address, boolean data)
    {
        this.address = address;
        this.data = data;
    }

    /** True for a label in .data, false for one in .text. */
    public boolean getType()
    {
        return data;
    }

    public int getAddress()
    {
        return address;
    }
}
