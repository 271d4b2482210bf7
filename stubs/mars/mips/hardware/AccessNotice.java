/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.mips.hardware;

public class AccessNotice
{
    /**
     * MARS also defines READ as 0, which this stub leaves out.
     */
    public static final int WRITE = 1;

    private final int accessType;

    protected AccessNotice(int accessType)
    {
        this.accessType = accessType;
    }

    public int getAccessType()
    {
        return accessType;
    }
}
