/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.mips.hardware;

import mars.util.Binary;

/**
 * The 32 floating-point registers, as raw bits. A double is held in an even register (low word)
 * and the next one (high word).
 */
public class Coprocessor1
{
    private static final int[] values = new int[32];

    /** The number of a register named "$f0" to "$f31", or -1. */
    public static int getRegisterNumber(String name)
    {
        return name.matches("\\$f([12]?[0-9]|3[01])") ? Integer.parseInt(name.substring(2)) : -1;
    }

    public static int getValue(int number)
    {
        return values[number];
    }

    public static void updateRegister(int number, int value)
    {
        values[number] = value;
    }

    public static float getFloatFromRegister(String name)
    {
        // An unknown name gives index -1 here, so this throws, unlike MARS, which returns 0.0 for
        // a name that is not a register.
        return Float.intBitsToFloat(values[getRegisterNumber(name)]);
    }

    public static double getDoubleFromRegisterPair(String name)
            throws InvalidRegisterAccessException
    {
        int number = getRegisterNumber(name);
        if (number < 0 || number % 2 != 0)
        {
            throw new InvalidRegisterAccessException();
        }
        return Double.longBitsToDouble(Binary.twoIntsToLong(values[number + 1], values[number]));
    }
}
