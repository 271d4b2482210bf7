/*
 * Runs MIPS code in the MARS simulator for unit tests. Register and data setup calls collect
 * assembly lines in the data and text lists. run() joins those lines into a harness program,
 * assembles it together with every loaded file, and executes it up to a marker placed after "jal
 * label". Registers and memory are then read back through get* methods, and each memory read is
 * removed from the observer's set of written bytes, so the noOther* checks report only writes the
 * test never examined. Only one instance may be created, and reset() clears the harness lists
 * between tests while keeping the loaded files.
 */
package edu.bellenor.mipsunit.munit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import edu.bellenor.mipsunit.munit.MUnit.DoubleRegister;
import edu.bellenor.mipsunit.munit.MUnit.FloatRegister;
import edu.bellenor.mipsunit.munit.MUnit.Label;
import edu.bellenor.mipsunit.munit.MUnit.Register;
import mars.ErrorList;
import mars.ErrorMessage;
import mars.Globals;
import mars.MIPSprogram;
import mars.ProcessingException;
import mars.ProgramStatement;
import mars.assembler.SourceLine;
import mars.assembler.Symbol;
import mars.assembler.SymbolTable;
import mars.mips.hardware.AddressErrorException;
import mars.mips.hardware.Coprocessor1;
import mars.mips.hardware.InvalidRegisterAccessException;
import mars.mips.hardware.Memory;
import mars.mips.hardware.MemoryConfiguration;
import mars.mips.hardware.MemoryConfigurations;
import mars.mips.hardware.RegisterFile;
import mars.util.Binary;
import mars.venus.VenusUI;

import org.junit.Assert;

public class MARSSimulator
{
    /**
     * Looked up by name once when the class loads; run() returns the value of this register.
     */
    private static final int NUMBER_FOR_V0 = RegisterFile.getNumber ("$v0");

    /**
     * User programs added by load(). Only the first entry's local symbol table is used to verify
     * labels before a run, but all entries are assembled with the harness in run().
     */
    private ArrayList<MIPSprogram> assemblyFiles;
    
    /**
     * Harness program, created on the first run() and reused afterwards. Memory reads by label
     * resolve against its symbol table.
     */
    private MIPSprogram currentProgram;
    
    /**
     * Harness data lines. reset() starts the list with ".data", addData() appends to it, and run()
     * emits these lines before all text lines.
     */
    private ArrayList<String> data;
    /**
     * Harness text lines. reset() starts the list with ".text" and "main:", and each set() call
     * appends instructions that execute in call order before the jal added by run().
     */
    private ArrayList<String> text;

    /**
     * Replaces the list object outright, so later load() calls add to the list passed in here.
     */
    public void setAssemblyFiles(ArrayList<MIPSprogram> assemblyFiles)
    {
        this.assemblyFiles = assemblyFiles;
    }

    /**
     * Filled only by assemble(), which holds the loaded files without the harness. run() assembles
     * into currentProgram instead.
     */
    public MIPSprogram assembledProgram;

    /**
     * Made true at the end of a successful run() and false by reset(). Label-based memory reads
     * refuse to proceed while it is false.
     */
    private boolean hasRun = false;
    
    /**
     * When true, run() prints the full MARS error and warning report before failing.
     */
    private static boolean debug = false;
    
    /**
     * Stays null until the first run(), so memoryModificationSet() and the noOther* checks need
     * run() to have been called first.
     */
    private MemoryObserver memoryObserver = null;

    /**
     * Passed to every assemble call together with warningsAreErrors.
     */
    private boolean pseudo = true;
    private boolean warningsAreErrors = false;
    
    /**
     * Handed to RegisterFile.initializeProgramCounter, so execution begins at the main label that
     * reset() puts at the head of the harness text.
     */
    private static boolean START_AT_MAIN = true;
    

    /**
     * Thrown by assertSymbolType when a label lookup returns null. The message is the label
     * itself.
     */
    public static class LabelNotFoundException extends RuntimeException
    {
        public LabelNotFoundException(String s)
        {
            super(s);
        }
    }
    
    /**
     * Thrown by label-based memory reads made before any run(), or after reset().
     */
    public static class RunNotCalledException extends RuntimeException
    {
    }
    
    /**
     * convert() maps the MARS symbol's boolean type flag: true gives DATA and false gives TEXT.
     */
    public static enum SymbolType
    {
        TEXT, DATA
    };
    
    /**
     * Only the observed type is stored. Because there are just two types, expectedType() is the
     * other one. For example, a text label passed to getWords is observed as TEXT, so DATA is
     * reported as expected.
     */
    public static class LabelTypeException extends RuntimeException
    {
        private SymbolType observedType;
        public LabelTypeException(String s, SymbolType observedType)
        {
            super(s);
            this.observedType = observedType;
        }
        
        public SymbolType observedType()
        {
            return observedType;
        }
        
        public SymbolType expectedType()
        {
            return observedType == SymbolType.DATA ? SymbolType.TEXT : SymbolType.DATA;
        }
    }
    
    /**
     * The constructor is private, so only this class throws it. It is used for attempts to set pc,
     * or to load a label or string into lo or hi.
     */
    public static class InvalidRegisterUseException extends RuntimeException
    {
        private InvalidRegisterUseException(String message)
        {
            super(message);
        }
    }
    
    /**
     * Wrapper exception class for MARS AddressErrorException.  Each AddressErrorException
     * contains a reference to its internal Object (while is under the control of the MARS
     * package), and therefore does not play nicely with Java unittest's exception
     * matching.  This wrapper class exists to remedy hat.
     * 
     *
     */
    public static class MUNITAddressErrorException extends RuntimeException
    {
        public MUNITAddressErrorException(AddressErrorException in)
        {
            super(in);
        }
    }

    /**
     * Null until the constructor completes; singleton() returns whatever is stored here.
     */
    private static MARSSimulator instance = null;

    public static MARSSimulator singleton()
    {
        return instance;
    }

    /**
     * Wrapper exception class for MARS ProcessingException.  Each ProcessingException
     * contains a reference to its internal Object (while is under the control of the MARS
     * package), and therefore does not play nicely with Java unittest's exception
     * matching.  This wrapper class exists to remedy that.
     * 
     *
     */
    public static class MUNITProcessingException extends RuntimeException
    {
        public MUNITProcessingException(ProcessingException pe)
        {
            super(pe);
        }
    }

    /**
     * Thrown when a null label reaches set(int, String, boolean) or a label-based memory read.
     */
    public static class NullLabelException extends RuntimeException {}

    public static class DuplicateLabelException extends RuntimeException
    {
        private String label;

        private DuplicateLabelException(String label)
        {
            super(String.format("Label \"%s\" is not unique", label));
            this.label = label;
        }

        @SuppressWarnings("unused")
        private String name()
        {
            return label;
        };
    }
    
    /**
     * The int constructor reports a register number outside 0 to 34. The no-argument form reports
     * a null floating-point register and sets isNull.
     */
    public static class InvalidRegisterException extends RuntimeException
    {
        private int num;
        private boolean isNull;
       
        private InvalidRegisterException (int num)
        {
            super(String.format ("\"%d\"", num));
            this.num = num;
            this.isNull = false;
        }
        
        public InvalidRegisterException ()
        {
            super("<null>");
            isNull = true;
        }
    }
    
    // The MUnit constructor takes an optional argument so that it can be used by
    // Students writing multiple MUnit classes in a project yet only call
    // initialize once.
    public MARSSimulator(boolean initializeGlobals)
    {
        // A second construction throws, so several test classes sharing one simulator must
        // construct it only once.
        if (instance != null)
        {
            throw new IllegalStateException(
                    "The singleton MarsSimulator object has already been created.");
        }
        if (initializeGlobals)
        {
            Globals.initialize(false);
        }
        // reset() runs before assemblyFiles is assigned because it never touches that list. It
        // also moves $sp in the simulator's register file.
        reset();
        assemblyFiles = new ArrayList<MIPSprogram>();
        // Assigned last, so if Globals.initialize or reset throws, no half-built instance is
        // registered and construction can be tried again.
        instance = this;
    }

    public MARSSimulator()
    {
        this(true);
    }

    /**
     * Consults only the first loaded file, then the global table through getSymbol. It fails the
     * current test through Assert.fail when nothing has been loaded.
     */
    private Symbol getSymbolFromAssembly(String symbol)
    {
        if (assemblyFiles.size() < 1)
        {
            Assert.fail("No assembly file to test.");
        }
        SymbolTable st = assemblyFiles.get(0).getLocalSymbolTable();
        return getSymbol(symbol, st);
    }

    public Symbol getSymbolFromCurrentProgram(String symbol)
    {
        return getSymbol(symbol, currentProgram.getLocalSymbolTable());
    }

    /**
     * Searches the local table first and falls back to the MARS global table. It returns null when
     * the label is in neither, and also when st itself is null, without consulting the global
     * table.
     */
    private Symbol getSymbol(String label, SymbolTable st)
    {
        if (st != null)
        {
            Symbol sym = st.getSymbol(label);
            if (sym == null)
            {
                sym = Globals.symbolTable.getSymbol(label);
            }
            return sym;
        }
        return null;
    }

    /**
     * A null symbol becomes LabelNotFoundException. A symbol of the other kind becomes
     * LabelTypeException carrying the type actually found.
     */
    private void assertSymbolType(String label, MARSSimulator.SymbolType expected,
            Symbol sym)
    {
        if (sym == null)
        {
            throw new MARSSimulator.LabelNotFoundException(label);
        }
        MARSSimulator.SymbolType observed = convert(sym.getType());
        if (expected != observed)
        {
            throw new MARSSimulator.LabelTypeException(label, observed);
        }
    }

    private static MARSSimulator.SymbolType convert(boolean s)
    {
        return s ? SymbolType.DATA : SymbolType.TEXT;
    }

    /**
     * Reads and tokenizes the file but does not assemble it. The program is appended without the
     * filename check that load(MIPSprogram) performs.
     */
    public void load(String filename) throws ProcessingException
    {
        MIPSprogram p = new MIPSprogram();
        p.readSource(filename);
        p.tokenize();
        assemblyFiles.add(p);
    }
    
    /**
     * Every entry with the same filename is replaced in place, keeping list order. The program is
     * appended only when no entry matches.
     */
    public void load(MIPSprogram p)
    {
        boolean found = false;
        for (int i=0 ; i< assemblyFiles.size() ; i++) {
            if (assemblyFiles.get(i).getFilename().equals(p.getFilename())) {
                assemblyFiles.set(i, p);
                found = true;
            }
        }
        if (! found) {
            assemblyFiles.add(p);
        }
    }
    
    /**
     * Assembles the loaded files alone, without the harness lines, into a fresh assembledProgram.
     * A copy of the list is passed and the MARS ErrorList is returned.
     */
    public ErrorList assemble() throws ProcessingException
    {
        assembledProgram = new MIPSprogram();
        ArrayList<MIPSprogram> programs = new ArrayList<MIPSprogram>(assemblyFiles);
        return this.assembledProgram.assemble(programs, pseudo, warningsAreErrors);
    }
    
    /**
     * Only prints a warning; the caller still emits the instruction for register 0.
     */
    private void assertSetNotZero(int r_num)
    {
        if (r_num == 0) {
            System.err.println("Warning!  Setting register 0 ($zero) has no effect.");
        }
    }
    
    /**
     * Accepts 0 through 34 inclusive. For example, -1 or 35 throws InvalidRegisterException.
     */
    private void assertValidRegisterNum(int r_num)
    {
        if (r_num < 0 || r_num > 34) {
            throw new MARSSimulator.InvalidRegisterException(r_num);
        }
    }
    
    private void assertNoSetPC(int r_num)
    {
        if (r_num == Register.pc.ordinal()) {
            throw new InvalidRegisterUseException("You may not set program counter (pc).");
        }
    }
    
    /**
     * Nothing executes here: instructions are queued for run(). The pc check comes before the
     * range check. For example, set(8, 5) appends "li $8, 5", while lo and hi are loaded through
     * $at followed by mtlo or mthi.
     */
    public void set(int r_num, int value)
    {
        assertSetNotZero(r_num);
        assertNoSetPC(r_num);
        assertValidRegisterNum(r_num);
        if (r_num == Register.lo.ordinal()) {
            text.add("li $at " + value);
            text.add("mtlo $at");
        } else if (r_num == Register.hi.ordinal()) {
            text.add("li $at " + value);
            text.add("mthi $at");
        }
        else {
            text.add("li $" + r_num + ", " + value);
        }
    }

    /**
     * An address can't be placed in lo or hi. The enum constant name goes into the message, for
     * example "You may not set register lo to a String."
     */
    private void assertValidRegisterForSet(int r_num, String type)
    {
        if (r_num == Register.lo.ordinal() || r_num == Register.hi.ordinal()) {
            String name = (r_num == Register.lo.ordinal()) ? Register.lo.name() : Register.hi.name();
            String message =
                    String.format("You may not set register %s to a %s.", name, type);
            throw new MARSSimulator.InvalidRegisterUseException(message);
        }

    }
    
    /**
     * With verify true, the label must already be a data label, found through the first loaded
     * file or the global table. Without verify, an unknown label only shows up when run()
     * assembles the harness, and the test then fails through Assert.fail.
     */
    public void set(int r_num, String value, boolean verify)
    {
        assertSetNotZero(r_num);
        assertNoSetPC(r_num);
        assertValidRegisterForSet(r_num, "String");
        assertValidRegisterNum(r_num);
        if (value == null)
        {
            throw new NullLabelException();
        }
        if (verify)
        {
            assertSymbolType(value, SymbolType.DATA, getSymbolFromAssembly(value));
        }
        text.add("la $" + r_num + ", " + value);
    }

    /**
     * Checks lo, hi and the range, then delegates to the String version, which repeats those
     * checks.
     */
    public void set(int r_num, Label value, boolean verify)
    {
        assertValidRegisterForSet(r_num, "Label");
        assertValidRegisterNum(r_num);
        set(r_num, Label.getName(value), verify);
    }

    /**
     * Appends an l.d from the label that MUnit.doubleData returns for the value, at offset 0. The
     * register's toString supplies the name written after "$".
     */
    public void set(DoubleRegister reg, double value)
    {
        Label dataLabel = MUnit.doubleData(value);
        text.add(String.format("l.d $%s, %s+%d", reg, Label.getName(dataLabel), 0));
    }

    /**
     * Same pattern as the double version, using MUnit.floatData and l.s.
     */
    public void set(FloatRegister reg, float value)
    {
        Label dataLabel = MUnit.floatData(value);
        text.add(String.format("l.s $%s, %s+%d", reg, Label.getName(dataLabel), 0));
    }

    /**
     * The raw line is placed in the data section, which run() emits ahead of all text lines.
     */
    public void addData(String toAdd)
    {
        data.add(toAdd);
    }

    /**
     * pc is read directly from RegisterFile before the range check is applied. Every read returns
     * the simulator's current state, so it works before run() as well.
     */
    public int get(int r_num)
    {
        if (r_num == Register.pc.ordinal()) {
            return RegisterFile.getProgramCounter();
        }
        assertValidRegisterNum(r_num);
        return RegisterFile.getValue(r_num);
    }
    
    /**
     * A null register throws InvalidRegisterException. An access failure from MARS is rethrown
     * unchecked.
     */
    public double get(DoubleRegister reg)
    {
        if (reg == null)
        {
            throw new InvalidRegisterException();
        }
        try
        {
            return Coprocessor1.getDoubleFromRegisterPair("$" + reg.toString());
        }
        catch (InvalidRegisterAccessException e)
        {
            throw new RuntimeException("Programmer error.  Somehow register " + reg
                    + " is not valid");
        }
    }

    public float get(FloatRegister reg)
    {
        if (reg == null)
        {
            throw new InvalidRegisterException();
        }
        return Coprocessor1.getFloatFromRegister("$" + reg.toString());
    }

    /**
     * Callback that reads one item at the given address into slot index of the caller's result
     * array. It lets every get* method share the loop in getMemory.
     */
    private interface MemoryAccessor
    {
        public void get(int index, int address) throws AddressErrorException;
    }

    /**
     * Checks run in this order: null label, then hasRun, then a lookup in the harness program,
     * then the DATA type. offset is in bytes and is added to the label's address.
     */
    private void getMemory(String label, int offset, int item_size, int num_items,
            MemoryAccessor accessor)
    {
        if (label == null)
        {
            throw new NullLabelException();
        }
        if (!hasRun)
        {
            throw new RunNotCalledException();
        }

        Symbol result = getSymbolFromCurrentProgram(label);

        assertSymbolType(label, MARSSimulator.SymbolType.DATA, result);

        int address = result.getAddress();
        if (address == -1)
        {
            throw new RuntimeException(
                    "Programmer Error.  This should not be possible.");
        }
        getMemory(address + offset, item_size, num_items, accessor);
    }
    
    /**
     * Item i is read at address + i * item_size. For example, getWords(0x10010000, 3) reads
     * 0x10010000, 0x10010004 and 0x10010008. Each range read is removed from the observer's set,
     * so bytes the test has checked no longer count as other modifications. This path does not
     * check hasRun.
     */
    private void getMemory(int address, int item_size, int num_items, MemoryAccessor accessor)
    {
        try
        {
            // If the addresses are bad, this will generate a non-specific
            // exception
            // that we will not be able to figure out.
            for (int i = 0; i < num_items; i++)
            {
                int current_address = address + (i * item_size);
                accessor.get(i, current_address);
                if (memoryObserver != null)
                {
                    memoryObserver.remove(current_address, item_size);
                }
            }
        }
        catch (AddressErrorException aee)
        {
            throw new MUNITAddressErrorException(aee);
        }
    }
    
    /**
     * Address-based reads skip the label lookup and the hasRun check used by the label-based
     * forms.
     */
    public int[] getWords(int address, int num_words) throws MUNITAddressErrorException
    {
        final int[] answer = new int[num_words];
        getMemory(
                address,
                4,
                num_words,
                new MemoryAccessor()
                {
                    public void get(int index, int address) throws AddressErrorException
                    {
                        answer[index] = Memory.getInstance().getWord(address);
                    }
                });
        return answer;
    }

    public int[] getWords(String label, int offset, int num_words)
            throws MUNITAddressErrorException
    {
        final int[] answer = new int[num_words];
        getMemory(label, offset, 4, num_words, new MemoryAccessor()
        {
            public void get(int index, int address) throws AddressErrorException
            {
                answer[index] = Memory.getInstance().getWord(address);
            }
        });
        return answer;
    }
    
    /**
     * Halfwords are read at a 2-byte stride, and the cast keeps the low 16 bits of each value.
     */
    public short[] getHalfwords(String label, int offset, int num_halfwords)
    {
        final short[] answer = new short[num_halfwords];
        getMemory(label, offset, 2, num_halfwords, new MemoryAccessor()
        {
            public void get(int index, int address) throws AddressErrorException
            {
                answer[index] = (short)Memory.getInstance().getHalf(address);
            }
        });
        return answer;
    }

    public short[] getHalfwords(int address, int num_halfwords)
    {
        final short[] answer = new short[num_halfwords];
        getMemory(address, 2, num_halfwords, new MemoryAccessor()
        {
            public void get(int index, int address) throws AddressErrorException
            {
                answer[index] = (short)Memory.getInstance().getHalf(address);
            }
        });
        return answer;
    }

    /**
     * Bytes are read at a 1-byte stride, and the cast keeps the low 8 bits.
     */
    public byte[] getBytes(String label, int offset, int num_bytes)
    {
        final byte[] answer = new byte[num_bytes];
        getMemory(label, offset, 1, num_bytes, new MemoryAccessor()
        {
            public void get(int index, int address) throws AddressErrorException
            {
                answer[index] = (byte)Memory.getInstance().getByte(address);
            }
        });
        return answer;
    }

    public byte[] getBytes(int address, int num_bytes)
    {
        final byte[] answer = new byte[num_bytes];
        getMemory(address, 1, num_bytes, new MemoryAccessor()
        {
            public void get(int index, int address) throws AddressErrorException
            {
                answer[index] = (byte)Memory.getInstance().getByte(address);
            }
        });
        return answer;
    }
    
    /**
     * The word at the lower address is taken as the low half and the word at address+4 as the high
     * half. Binary.twoIntsToLong joins them, and the bits become a double. The stride and observer
     * removal both cover 8 bytes.
     */
    public double[] getDoubles(String label, int offset, int num_doubles)
    {
        final double[] answer = new double[num_doubles];
        getMemory(label, offset, 8, num_doubles, new MemoryAccessor() {
            public void get(int index, int address) throws AddressErrorException
            {
                int lowWord = Memory.getInstance().getWord (address);
                int highWord = Memory.getInstance().getWord (address + 4) ;
                long bits = Binary.twoIntsToLong(highWord, lowWord);
                answer[index] = Double.longBitsToDouble (bits);
            }
        });
        return answer;
    }

    public double[] getDoubles(int address, int num_doubles)
    {
        final double[] answer = new double[num_doubles];
        getMemory(address, 8, num_doubles, new MemoryAccessor() {
            public void get(int index, int address) throws AddressErrorException
            {
                int lowWord = Memory.getInstance().getWord (address);
                int highWord = Memory.getInstance().getWord (address + 4) ;
                long bits = Binary.twoIntsToLong(highWord, lowWord);
                answer[index] = Double.longBitsToDouble (bits);
            }
        });
        return answer;
    }
    
    /**
     * Each word's bits are reinterpreted as a float, with a 4-byte stride.
     */
    public float[] getFloats(String label, int offset, int num_floats)
    {
        final float[] answer = new float[num_floats];
        getMemory(label, offset, 4, num_floats, new MemoryAccessor() {
            public void get(int index, int address) throws AddressErrorException
            {
                answer[index] = Float.intBitsToFloat (Memory.getInstance().getWord(address));
            }
        });
        return answer;
    }

    public float[] getFloats(int address, int num_floats)
    {
        final float[] answer = new float[num_floats];
        getMemory(address, 4, num_floats, new MemoryAccessor() {
            public void get(int index, int address) throws AddressErrorException
            {
                answer[index] = Float.intBitsToFloat (Memory.getInstance().getWord(address));
            }
        });
        return answer;
    }

    /**
     * True when every byte written since the last run() has been read back through a get* method.
     */
    public boolean noOtherMemoryModifications()
    {
        return memoryObserver.modificationSet().size() == 0;
    }
    
    /**
     * Only bytes from the extern base up to, but not including, the heap base count, as given by
     * the current MARS memory configuration. Unread writes elsewhere are ignored.
     */
    public boolean noOtherStaticDataMemoryModifications()
    {
        MemoryConfiguration current =
                MemoryConfigurations.getCurrentConfiguration();
        int extern_base = current.getExternBaseAddress();
        int heap_base = current.getHeapBaseAddress();
        for (int modifiedByte : memoryObserver.modificationSet())
        {
            if (modifiedByte >= extern_base && modifiedByte < heap_base)
            {
                return false;
            }
        }
        return true;
    }
    
    public boolean noOtherNonStackModifications(int stackMax)
    {
        MemoryConfiguration current =
                MemoryConfigurations.getCurrentConfiguration();
        // The base comes from the memory configuration's initial stack pointer, not from the
        // current $sp register.
        int stack_base = current.getStackPointer();
        int stack_end = stack_base - stackMax;

        // The stack is [stack base - stackMax, stack base), so a byte counts as a non-stack write
        // when it lies below stack base minus stackMax. With a base of 0x7fffeffc and stackMax 16,
        // a write to 0x7fffefec passes the check while one to 0x7fffefeb fails. Bytes above the
        // base also pass.
        for (int modifiedByte : memoryObserver.modificationSet()) {
            if (modifiedByte < stack_end) { 
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the harness source in order: data lines, text lines, then "jal label" and a marker
     * line. After assembling it ahead of the loaded files, the program is simulated until the
     * marker, and $v0 is returned. With a null label, no jal or marker is added, and simulate is
     * given 10000000 instead of a breakpoint.
     */
    public synchronized int run(String label)
    {
        if (label != null) {
            // The label is checked against the first loaded file before any source is built, so a
            // data label or unknown label fails early.
            assertSymbolType(label, SymbolType.TEXT, getSymbolFromAssembly(label));
        }
        if (currentProgram == null) {
            currentProgram = new MIPSprogram();
        }

        ArrayList<SourceLine> sourceLines = new ArrayList<SourceLine>();
        // Numbering continues across data and text, so MARS error line numbers point into the
        // combined harness listing.
        int lineNumber = 1;
        for (String dataLine : data) {
            sourceLines.add(new SourceLine(dataLine, currentProgram, lineNumber++));
        }
        String terminatingLine = null;  // will be unused if label is null
        for (String textLine : text)  {
            sourceLines.add(new SourceLine(textLine, currentProgram, lineNumber++));
        }
        if (label != null) {
            sourceLines.add(new SourceLine("jal " + label, currentProgram, lineNumber++));
            // Marker instruction whose address becomes the breakpoint
            terminatingLine = "addi $at, $at, 0 # " + "!!STOP HERE!! // " + "3040823049823048234823048230423";
            sourceLines.add(new SourceLine(terminatingLine, currentProgram, lineNumber++));
        }
        
        currentProgram.setSourceLineList(sourceLines);

        // The GUI is detached for tokenizing, assembly and simulation, and restored after success.
        VenusUI gui = Globals.getGui();
        Globals.setGui(null);
        try
        {
            currentProgram.tokenize();
            ArrayList<MIPSprogram> pgms = new ArrayList<MIPSprogram>(assemblyFiles);
            // The harness goes first in the list handed to assemble, ahead of all loaded files.
            pgms.add(0, currentProgram);
            currentProgram.assemble(pgms, pseudo, warningsAreErrors);
            RegisterFile.initializeProgramCounter(MARSSimulator.START_AT_MAIN);
            // A fresh observer replaces the previous run's after assembly, so the data segment
            // written during assembly is not reported. Each run starts with an empty
            // modification set.
            Memory.getInstance().deleteObserver(memoryObserver);
            memoryObserver = new MemoryObserver();
            Memory.getInstance().addObserver(memoryObserver);

            if (label != null)
            {
                // The machine list is searched for the statement whose source text equals the
                // marker line. Its address becomes the only breakpoint, so simulation stops once
                // the routine returns from the jal.
                int breakpoint = -1;
                ArrayList<ProgramStatement> ml = currentProgram.getMachineList();
                for (ProgramStatement ps : ml)
                {
                    if (ps.getSource().equals(terminatingLine))
                    {
                        breakpoint = ps.getAddress();
                        break;
                    }
                }
                if (breakpoint == -1)
                {
                    throw new RuntimeException(
                            "ERROR!  Terminating statement not found. (This is a bug, not a user error");
                }
                currentProgram.simulate(new int[] { breakpoint });
            }
            else
            {
                currentProgram.simulate(10000000);
            }

        }
        catch (ProcessingException e)
        {
            if (debug) {
                System.err.println(e.errors().generateErrorAndWarningReport());
            }
            ArrayList<ErrorMessage> errorMessages = e.errors().getErrorMessages();
            if (errorMessages.size() == 0)
            {
                System.err
                        .println("OOPS! Somehow MARS threw a ProcessingException that contained no errors.");
                System.err
                        .println("If you get this message, please e-mail us and tell us how to you did");
                System.err
                        .println("it so we can handle the case appropriately.");
                System.exit(6);
            }

            // Counts non-warning messages and remembers the index of the last one, which is the
            // one reported when the count is 1.
            int error_count = 0;
            int last_error_loc = -1;
            for (int j = 0; j < errorMessages.size(); j++)
            {
                if (!errorMessages.get(j).isWarning())
                {
                    error_count++;
                    last_error_loc = j;
                }
            }
            if (error_count != 1)
            {
                if (error_count == 0)
                {
                    System.err
                            .println("OOPS! Somehow MARS threw a ProcessingException that contained warnings only.");
                }
                else
                {
                    System.err
                            .println("OOPS! Somehow MARS threw a ProcessingException that contained more than one error.");
                }
                System.err
                        .println("If you get this message, please e-mail us and tell us how to you did");
                System.err
                        .println("it so we can handle the case appropriately.");
                for (ErrorMessage em : errorMessages)
                {
                    System.out.printf("%s:%d %s\n", em.getFilename(), em.getLine(), em.getMessage());
                }
                System.exit(6);
            }
            ErrorMessage msg = errorMessages.get(last_error_loc);
            String report =
                    String.format("%s (File %s, line %d)", msg.getMessage(), msg.getFilename(), msg.getLine());
            Assert.fail(report);
        }

        Globals.setGui(gui);
        // The flag and the returned $v0 are reached only when assembly and simulation finish
        // without a ProcessingException.
        hasRun = true;
        return get(NUMBER_FOR_V0);
    }

    /**
     * Returns the observer's own set as it is. It needs a previous run().
     */
    public Set<Integer> memoryModificationSet()
    {
        return memoryObserver.modificationSet();
    }
    
    /**
     * Clears the harness lists and hasRun, and leaves assemblyFiles, currentProgram and
     * memoryObserver untouched.
     */
    public void reset()
    {
        data = new ArrayList<String>(Arrays.asList(".data"));
        text = new ArrayList<String>(Arrays.asList(".text", "main:"));
        hasRun = false;
        // $sp is put back at the stack base so stack checks measure from a known start.
        RegisterFile.updateRegister (Register.sp.ordinal(), Memory.stackPointer);
    }
    
}
