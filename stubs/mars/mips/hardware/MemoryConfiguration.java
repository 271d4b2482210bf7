/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.mips.hardware;

public class MemoryConfiguration
{
    /**
     * These bases are fixed to the default layout, unlike MARS, whose compact configurations give
     * other bases.
     */
    public int getExternBaseAddress()
    {
        return 0x10000000;
    }

    public int getHeapBaseAddress()
    {
        return 0x10040000;
    }

    public int getStackPointer()
    {
        return Memory.stackPointer;
    }
}
