/*
 * Runs sum from examples/sum.s the way a test would: assemble, queue $a0 and $a1, run, then read
 * the results and check which memory was written.
 */
import edu.bellenor.mipsunit.munit.MARSSimulator;
import edu.bellenor.mipsunit.munit.MUnit.Register;

/**
 * Calls sum in examples/sum.s on its array, as a JUnit test would, and prints what it finds.
 */
public class SumExample
{
    public static void main(String[] args) throws Exception
    {
        MARSSimulator sim = new MARSSimulator();
        sim.load("examples/sum.s");
        sim.assemble();
        sim.set(Register.a0.ordinal(), "array", true);
        sim.set(Register.a1.ordinal(), 4);
        System.out.println("sum returned $v0 = " + sim.run("sum"));
        // This read comes before the checks because, as MARSSimulatorTest shows, reading memory
        // removes those bytes from the writes the checks count.
        System.out.println("total = " + sim.getWords("total", 0, 1)[0]);
        System.out.println("no other static data written: " + sim.noOtherStaticDataMemoryModifications());
        System.out.println("no writes outside 8 bytes of stack: " + sim.noOtherNonStackModifications(8));
    }
}
