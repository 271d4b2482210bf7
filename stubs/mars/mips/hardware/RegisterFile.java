/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.mips.hardware;

import mars.Globals;
import mars.assembler.Symbol;

/**
 * The general registers 0 to 31, then the program counter (32), hi (33) and lo (34).
 */
public class RegisterFile
{
    private static final String[] NAMES = ("zero at v0 v1 a0 a1 a2 a3 t0 t1 t2 t3 t4 t5 t6 t7 "
            + "s0 s1 s2 s3 s4 s5 s6 s7 t8 t9 k0 k1 gp sp fp ra").split(" ");
    private static final int PC = 32;

    private static final int[] values = new int[35];

    /** The number of a general register named "$v0" or "$2", or -1. */
    public static int getNumber(String name)
    {
        for (int i = 0; i < NAMES.length; i++)
        {
            if (name.equals("$" + NAMES[i]) || name.equals("$" + i))
            {
                return i;
            }
        }
        return -1;
    }

    public static int getValue(int number)
    {
        return values[number];
    }

    public static int getProgramCounter()
    {
        return values[PC];
    }

    /** A write to $zero is dropped. */
    public static void updateRegister(int number, int value)
    {
        if (number != 0)
        {
            values[number] = value;
        }
    }

    /** Starts at a global main when there is one, else at the text base. */
    public static void initializeProgramCounter(boolean startAtMain)
    {
        Symbol main = startAtMain ? Globals.symbolTable.getSymbol("main") : null;
        values[PC] = main != null ? main.getAddress() : Memory.textBaseAddress;
    }
}
