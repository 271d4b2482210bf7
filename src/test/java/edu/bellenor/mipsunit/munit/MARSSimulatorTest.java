/*
 * Tests MARSSimulator against funcs.s and bad.s, sharing one simulator across all tests because
 * only one may exist. Before each test the file list is emptied, the simulator is reset, and
 * funcs.s is loaded and assembled, so every test starts with an assembled program, nothing queued
 * and no run yet. The tests fix the order a caller must keep: queue registers and data with set
 * and addData, call run, then read registers and memory. Reading memory before any run throws
 * RunNotCalledException. Reading bytes that were written takes them out of the modification
 * checks.
 */
package edu.bellenor.mipsunit.munit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import edu.bellenor.mipsunit.munit.MARSSimulator.InvalidRegisterException;
import edu.bellenor.mipsunit.munit.MARSSimulator.InvalidRegisterUseException;
import edu.bellenor.mipsunit.munit.MARSSimulator.LabelNotFoundException;
import edu.bellenor.mipsunit.munit.MARSSimulator.LabelTypeException;
import edu.bellenor.mipsunit.munit.MARSSimulator.MUNITAddressErrorException;
import edu.bellenor.mipsunit.munit.MARSSimulator.NullLabelException;
import edu.bellenor.mipsunit.munit.MARSSimulator.RunNotCalledException;
import edu.bellenor.mipsunit.munit.MUnit.DoubleRegister;
import edu.bellenor.mipsunit.munit.MUnit.FloatRegister;
import edu.bellenor.mipsunit.munit.MUnit.Label;
import edu.bellenor.mipsunit.munit.MUnit.Register;
import mars.ErrorMessage;
import mars.MIPSprogram;
import mars.ProcessingException;
import mars.mips.hardware.Memory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MARSSimulatorTest
{
    private static final String FUNCS = "src/test/resources/funcs.s";
    private static final String BAD = "src/test/resources/bad.s";

    private static MARSSimulator sim;

    @BeforeClass
    public static void createSimulator()
    {
        sim = new MARSSimulator();
    }

    @Before
    public void loadFuncs() throws ProcessingException
    {
        // A fresh list replaces the files the previous test loaded, so load(FUNCS) starts again
        // from a single file.
        sim.setAssemblyFiles(new ArrayList<MIPSprogram>());
        sim.reset();
        sim.load(FUNCS);
        sim.assemble();
    }

    private static int address(String label)
    {
        // Takes the address from the assembled program's symbols, so expected values follow the
        // real layout instead of fixed numbers.
        return sim.getSymbolFromCurrentProgram(label).getAddress();
    }

    @Test
    public void onlyOneSimulatorIsCreated()
    {
        assertSame(sim, MARSSimulator.singleton());
        // A second constructor call must throw IllegalStateException because sim already exists.
        assertThrows(IllegalStateException.class, () -> new MARSSimulator(false));
    }

    @Test
    public void loadAppendsAndReplacesProgramsOfTheSameFile() throws ProcessingException
    {
        ArrayList<MIPSprogram> files = new ArrayList<MIPSprogram>();
        sim.setAssemblyFiles(files);
        sim.load(FUNCS);
        sim.load(BAD);
        MIPSprogram again = new MIPSprogram();
        again.readSource(BAD);
        again.tokenize();
        sim.load(again);
        // The list holds two entries, not three, and the second is again: a program for a file
        // already loaded takes the old one's place.
        assertEquals(2, files.size());
        assertSame(again, files.get(1));
        // A file that cannot be read must fail when it is loaded, not later when it is assembled.
        assertThrows(ProcessingException.class, () -> sim.load("src/test/resources/missing.s"));
    }

    @Test
    public void assembleReportsTheFileAndLineOfAnError() throws ProcessingException
    {
        assertTrue(sim.assemble().getErrorMessages().isEmpty());
        assertFalse(sim.assembledProgram.getMachineList().isEmpty());
        sim.load(BAD);
        ProcessingException e = assertThrows(ProcessingException.class, () -> sim.assemble());
        ErrorMessage error = e.errors().getErrorMessages().get(0);
        assertEquals(BAD, error.getFilename());
        // The error names the file path exactly as it was loaded and the source line, 4, of the
        // faulty statement.
        assertEquals(4, error.getLine());
    }

    @Test
    public void setQueuesValuesForTheNextRun()
    {
        // None of these values reach the machine until run, which places the queued registers and
        // the extra data line; the get calls below read them back.
        sim.set(Register.a0.ordinal(), 7);
        sim.set(Register.hi.ordinal(), 9);
        sim.set(Register.lo.ordinal(), 11);
        sim.set(Register.a1.ordinal(), "words", true);
        // A Label object and a label string both come back as the label's address.
        sim.set(Register.a2.ordinal(), new Label("floats"), true);
        sim.set(DoubleRegister.f2, 1.25);
        // f5 is an odd register, which FloatRegister allows and DoubleRegister has no entry for.
        sim.set(FloatRegister.f5, -0.5f);
        sim.addData("extra: .word 99");
        sim.run("nothing");
        assertEquals(7, sim.get(Register.a0.ordinal()));
        assertEquals(9, sim.get(Register.hi.ordinal()));
        assertEquals(11, sim.get(Register.lo.ordinal()));
        assertEquals(address("words"), sim.get(Register.a1.ordinal()));
        assertEquals(address("floats"), sim.get(Register.a2.ordinal()));
        assertEquals(1.25, sim.get(DoubleRegister.f2), 0);
        assertEquals(-0.5f, sim.get(FloatRegister.f5), 0);
        // extra is not defined in funcs.s; addData placed it, so its word can be read after the
        // run.
        assertArrayEquals(new int[] { 99 }, sim.getWords("extra", 0, 1));
    }

    @Test
    public void setRefusesRegistersAndLabelsItCannotLoad()
    {
        // pc can be read but not set, and 35 is one past lo (34), so it is not a register number
        // at all.
        assertThrows(InvalidRegisterUseException.class, () -> sim.set(Register.pc.ordinal(), 1));
        assertThrows(InvalidRegisterException.class, () -> sim.set(35, 1));
        assertThrows(InvalidRegisterUseException.class,
                () -> sim.set(Register.lo.ordinal(), "words", false));
        assertThrows(NullLabelException.class, () -> sim.set(Register.a0.ordinal(), (Label) null, false));
        assertThrows(LabelNotFoundException.class, () -> sim.set(Register.a0.ordinal(), "nowhere", true));
        // nothing is a label that run accepts, so set with true refuses it as the wrong type;
        // words, which set accepts, is in turn refused by run.
        assertThrows(LabelTypeException.class, () -> sim.set(Register.a0.ordinal(), "nothing", true));
    }

    @Test
    public void runCallsTheLabelOrMainAndReturnsV0()
    {
        sim.set(Register.a0.ordinal(), 21);
        assertEquals(42, sim.run("store"));
        // reset drops the queued values, so $a0 must be set again before the next run.
        sim.reset();
        sim.set(Register.a0.ordinal(), 41);
        // A null label runs main instead. With $a0 = 41, main ends with $v0 = 10 and leaves 42 in
        // $v1.
        assertEquals(10, sim.run(null));
        assertEquals(42, sim.get(Register.v1.ordinal()));
    }

    @Test
    public void runRefusesBadLabelsAndFailsOnAnAssemblyOrRuntimeError() throws ProcessingException
    {
        assertThrows(LabelNotFoundException.class, () -> sim.run("nowhere"));
        assertThrows(LabelTypeException.class, () -> sim.run("words"));
        // A runtime error reaches the caller as an AssertionError, not a ProcessingException, and
        // its message ends with the file and line of the failing statement.
        AssertionError runtime = assertThrows(AssertionError.class, () -> sim.run("misread"));
        assertTrue(runtime.getMessage(), runtime.getMessage().endsWith("(File " + FUNCS + ", line 27)"));
        sim.load(BAD);
        AssertionError assembly = assertThrows(AssertionError.class, () -> sim.run("nothing"));
        assertTrue(assembly.getMessage(), assembly.getMessage().endsWith("(File " + BAD + ", line 4)"));
    }

    @Test
    public void getReadsTheProgramCounterAndRefusesBadRegisters()
    {
        sim.run("nothing");
        // main holds "jal nothing"; the run stops at the marker after it.
        assertEquals(address("main") + 4, sim.get(Register.pc.ordinal()));
        assertThrows(InvalidRegisterException.class, () -> sim.get(35));
        // A null enum register is refused with the same exception as an out-of-range number.
        assertThrows(InvalidRegisterException.class, () -> sim.get((DoubleRegister) null));
        assertThrows(InvalidRegisterException.class, () -> sim.get((FloatRegister) null));
    }

    @Test
    public void readsMemoryByLabelAndByAddress()
    {
        sim.run("nothing");
        assertArrayEquals(new int[] { 1, -2 }, sim.getWords("words", 0, 2));
        assertArrayEquals(new short[] { -4 }, sim.getHalfwords("halves", 2, 1));
        assertArrayEquals(new byte[] { 5, -6 }, sim.getBytes("bytes", 0, 2));
        assertArrayEquals(new double[] { 1.5 }, sim.getDoubles("doubles", 0, 1), 0);
        assertArrayEquals(new float[] { 2.5f }, sim.getFloats("floats", 0, 1), 0);
        // Reads by address take a raw byte address and a count: words + 4 is the second word, -2.
        assertArrayEquals(new int[] { -2 }, sim.getWords(address("words") + 4, 1));
        assertArrayEquals(new short[] { 3 }, sim.getHalfwords(address("halves"), 1));
        assertArrayEquals(new byte[] { -6 }, sim.getBytes(address("bytes") + 1, 1));
        assertArrayEquals(new double[] { 1.5 }, sim.getDoubles(address("doubles"), 1), 0);
        assertArrayEquals(new float[] { 2.5f }, sim.getFloats(address("floats"), 1), 0);
    }

    @Test
    public void memoryReadsRefuseBadLabelsAndAddresses()
    {
        // Before any run, even a defined label cannot be read.
        assertThrows(RunNotCalledException.class, () -> sim.getWords("words", 0, 1));
        sim.run("nothing");
        assertThrows(NullLabelException.class, () -> sim.getWords(null, 0, 1));
        assertThrows(LabelNotFoundException.class, () -> sim.getBytes("nowhere", 0, 1));
        assertThrows(LabelTypeException.class, () -> sim.getFloats("nothing", 0, 1));
        assertThrows(MUNITAddressErrorException.class, () -> sim.getWords(0, 1));
    }

    @Test
    public void reportsOnlyTheWritesNotYetRead()
    {
        sim.set(Register.a0.ordinal(), 5);
        sim.run("store");
        // store writes one word at result, so the set holds its four byte addresses, result
        // through result + 3.
        int result = address("result");
        assertEquals(new HashSet<Integer>(Arrays.asList(result, result + 1, result + 2, result + 3)),
                sim.memoryModificationSet());
        assertFalse(sim.noOtherStaticDataMemoryModifications());
        // Even with no stack allowance the write counts, because result is in static data, not on
        // the stack.
        assertFalse(sim.noOtherNonStackModifications(0));
        // This read returns 5 and also clears the word's four bytes from the set, so both checks
        // that follow pass.
        assertArrayEquals(new int[] { 5 }, sim.getWords("result", 0, 1));
        assertTrue(sim.noOtherMemoryModifications());
        assertTrue(sim.noOtherStaticDataMemoryModifications());
    }

    @Test
    public void stackOfExactlyStackMaxBytesIsNoNonStackWrite()
    {
        sim.run("pushes");
        // pushes writes exactly 16 bytes of stack: an allowance of 16 covers them all, while 12
        // leaves 4 bytes outside.
        assertTrue(sim.noOtherNonStackModifications(16));
        assertFalse(sim.noOtherNonStackModifications(12));
        assertTrue(sim.noOtherStaticDataMemoryModifications());
        // Stack writes still count for noOtherMemoryModifications, because nothing here reads them
        // back.
        assertFalse(sim.noOtherMemoryModifications());
    }

    @Test
    public void resetDropsQueuedInputsAndRestoresTheStackPointer()
    {
        sim.set(Register.a0.ordinal(), 0);
        sim.set(Register.sp.ordinal(), 64);
        sim.run("nothing");
        sim.set(Register.a0.ordinal(), 99);
        sim.addData("not a data line");
        // reset must drop $a0 = 99 and the bad data line queued after the run, put $sp back to
        // Memory.stackPointer and forget that a run has happened.
        sim.reset();
        assertEquals(Memory.stackPointer, sim.get(Register.sp.ordinal()));
        assertThrows(RunNotCalledException.class, () -> sim.getWords("words", 0, 1));
        sim.run("nothing");
        // $a0 is 0, not 99, because the queued 99 was dropped and never placed.
        assertEquals(0, sim.get(Register.a0.ordinal()));
    }
}
