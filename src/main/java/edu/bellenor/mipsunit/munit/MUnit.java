/*
 * Gives tests names for the simulator's registers and a way to place float and double constants in
 * its data. Each doubleData or floatData call builds one labelled directive line, queues it
 * through MARSSimulator.singleton().addData and returns the Label. Tests can pass a Label to set
 * wherever a label string is accepted. MARSSimulatorTest shows that a line given to addData can be
 * read back after the next run.
 */
package edu.bellenor.mipsunit.munit;

/**
 * The registers and labels that a test hands to MARSSimulator.
 */
public class MUnit
{
    /**
     * The general registers in number order, then pc, hi and lo, so that ordinal() is the number
     * MARSSimulator takes (pc 32, hi 33, lo 34).
     */
    public static enum Register
    {
        zero, at, v0, v1, a0, a1, a2, a3, t0, t1, t2, t3, t4, t5, t6, t7,
        s0, s1, s2, s3, s4, s5, s6, s7, t8, t9, k0, k1, gp, sp, fp, ra, pc, hi, lo
    }

    /**
     * Holds only the even registers, because a double takes a pair of registers, so ordinal() is
     * half the register number: f10 has ordinal 5.
     */
    public static enum DoubleRegister
    {
        f0, f2, f4, f6, f8, f10, f12, f14, f16, f18, f20, f22, f24, f26, f28, f30
    }

    public static enum FloatRegister
    {
        f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15,
        f16, f17, f18, f19, f20, f21, f22, f23, f24, f25, f26, f27, f28, f29, f30, f31
    }

    public static class Label
    {
        private final String name;

        public Label(String name)
        {
            this.name = name;
        }

        /**
         * Null for a null label.
         */
        public static String getName(Label label)
        {
            return label == null ? null : label.name;
        }
    }

    /**
     * Nothing here ever resets this count, so label names stay unique for the life of the JVM. The
     * post-increment means the first label is munit_data_0 and the next is munit_data_1.
     */
    private static int dataCount = 0;

    /**
     * Adds a uniquely named .double line to the simulator's data and returns its label.
     */
    public static Label doubleData(double value)
    {
        return data(".double " + value);
    }

    /**
     * Adds a uniquely named .float line to the simulator's data and returns its label.
     */
    public static Label floatData(float value)
    {
        return data(".float " + value);
    }

    private static Label data(String directive)
    {
        Label label = new Label("munit_data_" + dataCount++);
        MARSSimulator.singleton().addData(label.name + ": " + directive);
        return label;
    }
}
