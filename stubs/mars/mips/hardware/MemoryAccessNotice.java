/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.mips.hardware;

/**
 * Sent to Memory's observers: length bytes from address were accessed.
 */
public class MemoryAccessNotice extends AccessNotice
{
    private final int address;
    private final int length;

    MemoryAccessNotice(int accessType, int address, int length)
    {
        super(accessType);
        this.address = address;
        this.length = length;
    }

    public int getAddress()
    {
        return address;
    }

    public int getLength()
    {
        return length;
    }
}
