/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.util;

public class Binary
{
    public static long twoIntsToLong(int high, int low)
    {
        return (long) high << 32 | low & 0xffffffffL;
    }
}
