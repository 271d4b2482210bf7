/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;

import mars.assembler.SourceLine;
import mars.assembler.Symbol;
import mars.assembler.SymbolTable;
import mars.mips.hardware.AddressErrorException;
import mars.mips.hardware.Coprocessor1;
import mars.mips.hardware.Memory;
import mars.mips.hardware.RegisterFile;
import mars.util.Binary;

/**
 * One assembly file, and the assembler and simulator of the subset that README.md names: each
 * source statement is one 4-byte instruction (pseudo-instructions are not expanded), text from
 * 0x00400000, data from 0x10010000.
 */
public class MIPSprogram
{
    private static final int DATA_BASE = 0x10010000;
    private static final int PC = 32, HI = 33, LO = 34, RA = 31, V0 = 2;

    /**
     * The operands of each instruction: r a general register, f a float register, d an even one,
     * i a number, a label or label+number, m a memory operand (imm($r), ($r), label, label+imm),
     * which gives two values: the address without the register, and the register.
     */
    private static final HashMap<String, String> OPERANDS = new HashMap<String, String>();
    static
    {
        for (String spec : new String[] { "add addu sub subu mul and or xor slt=rrr",
                "addi addiu andi ori slti sll srl sra beq bne blt bgt ble bge=rri",
                "mult div move=rr", "mflo mfhi mtlo mthi jr=r", "beqz bnez lui li=ri", "j jal=i",
                "lw sw lh lhu sh lb lbu sb la=rm", "nop syscall=", "l.s s.s=fm", "l.d s.d=dm",
                "add.s mul.s=fff", "mov.s=ff", "add.d mul.d=ddd", "mov.d=dd" })
        {
            String[] parts = spec.split("=", -1);
            for (String mnemonic : parts[0].split(" "))
            {
                OPERANDS.put(mnemonic, parts[1]);
            }
        }
    }

    private String filename;
    private ArrayList<SourceLine> sourceList = new ArrayList<SourceLine>();
    private ArrayList<String[]> tokenList = new ArrayList<String[]>();
    private SymbolTable localSymbolTable = new SymbolTable();
    private ArrayList<ProgramStatement> machineList = new ArrayList<ProgramStatement>();

    public void readSource(String file) throws ProcessingException
    {
        filename = file;
        sourceList = new ArrayList<SourceLine>();
        try
        {
            List<String> lines = Files.readAllLines(Paths.get(file));
            for (int i = 0; i < lines.size(); i++)
            {
                sourceList.add(new SourceLine(lines.get(i), this, i + 1));
            }
        }
        catch (IOException e)
        {
            throw error(file, 0, "cannot read the file: " + e);
        }
    }

    public void setSourceLineList(ArrayList<SourceLine> lines)
    {
        sourceList = lines;
    }

    public String getFilename()
    {
        return filename;
    }

    public SymbolTable getLocalSymbolTable()
    {
        return localSymbolTable;
    }

    public ArrayList<ProgramStatement> getMachineList()
    {
        return machineList;
    }

    /**
     * Splits each source line at white space and commas and ends it at '#'. "label:" is one token;
     * a quoted string is one token that starts with '"', its escapes decoded.
     */
    public void tokenize()
    {
        tokenList = new ArrayList<String[]>();
        for (SourceLine sourceLine : sourceList)
        {
            String line = sourceLine.getSource();
            ArrayList<String> tokens = new ArrayList<String>();
            StringBuilder token = new StringBuilder();
            for (int i = 0; i <= line.length(); i++)
            {
                char c = i < line.length() ? line.charAt(i) : '#';
                if (c != '#' && c != '"' && c != ',' && !Character.isWhitespace(c))
                {
                    token.append(c);
                    if (c != ':')
                    {
                        continue;
                    }
                }
                if (token.length() > 0)
                {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
                if (c == '#')
                {
                    break;
                }
                if (c == '"')
                {
                    token.append('"');
                    for (i++; i < line.length() && line.charAt(i) != '"'; i++)
                    {
                        char d = line.charAt(i);
                        if (d == '\\' && i + 1 < line.length())
                        {
                            d = line.charAt(++i);
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == '0' ? '\0' : d;
                        }
                        token.append(d);
                    }
                    tokens.add(token.toString());
                    token.setLength(0);
                }
            }
            tokenList.add(tokens.toArray(new String[0]));
        }
    }

    /**
     * Clears memory and the symbol tables, lays the programs out in list order, writes their data
     * and resolves every operand. Any error throws ProcessingException. The stand-in expands no
     * pseudo-instructions and gives no warnings, so the returned list is empty.
     */
    public ErrorList assemble(ArrayList<MIPSprogram> programs, boolean extendedAssemblerEnabled,
            boolean warningsAreErrors) throws ProcessingException
    {
        // extendedAssemblerEnabled and warningsAreErrors are ignored here; in MARS the first
        // decides whether pseudo-instructions are accepted and the second makes warnings fail the
        // assembly.
        ErrorList errors = new ErrorList();
        Memory.getInstance().clear();
        Globals.symbolTable = new SymbolTable();
        machineList = new ArrayList<ProgramStatement>();
        int[] next = { Memory.textBaseAddress, DATA_BASE };
        for (MIPSprogram program : programs)
        {
            program.layOut(next, machineList, errors);
        }
        for (ProgramStatement statement : machineList)
        {
            try
            {
                statement.args = statement.program.resolve(statement);
            }
            catch (RuntimeException e)
            {
                errors.getErrorMessages().add(new ErrorMessage(statement.program.filename,
                        statement.line, e.getMessage()));
            }
        }
        if (!errors.getErrorMessages().isEmpty())
        {
            throw new ProcessingException(errors);
        }
        return errors;
    }

    /** Defines this file's labels, writes its data and adds its instructions to statements. */
    private void layOut(int[] next, ArrayList<ProgramStatement> statements, ErrorList errors)
    {
        localSymbolTable = new SymbolTable();
        ArrayList<String> globals = new ArrayList<String>();
        boolean inData = false;
        for (int n = 0; n < tokenList.size(); n++)
        {
            String[] t = tokenList.get(n);
            SourceLine line = sourceList.get(n);
            int k = 0;
            while (k < t.length && t[k].endsWith(":"))
            {
                k++;
            }
            String op = k < t.length ? t[k] : "";
            int size = op.equals(".byte") ? 1 : op.equals(".half") ? 2
                    : op.equals(".word") || op.equals(".float") ? 4 : op.equals(".double") ? 8 : 0;
            if (size > 1)
            {
                next[1] = (next[1] + size - 1) / size * size;
            }
            try
            {
                for (int j = 0; j < k; j++)
                {
                    String label = t[j].substring(0, t[j].length() - 1);
                    if (localSymbolTable.put(label, new Symbol(next[inData ? 1 : 0], inData)) != null)
                    {
                        throw new IllegalArgumentException("label \"" + label + "\" is defined twice");
                    }
                }
                if (op.equals(".data") || op.equals(".text"))
                {
                    inData = op.equals(".data");
                }
                else if (op.equals(".globl"))
                {
                    globals.addAll(Arrays.asList(t).subList(k + 1, t.length));
                }
                else if (op.equals(".space"))
                {
                    next[1] += number(t[k + 1]);
                }
                else if (op.equals(".asciiz"))
                {
                    for (char c : (t[k + 1].substring(1) + '\0').toCharArray())
                    {
                        Memory.getInstance().set(next[1]++, c, 1);
                    }
                }
                else if (size > 0)
                {
                    for (int j = k + 1; j < t.length; j++, next[1] += size)
                    {
                        if (size == 8)
                        {
                            long bits = Double.doubleToLongBits(Double.parseDouble(t[j]));
                            Memory.getInstance().set(next[1], (int) bits, 4);
                            Memory.getInstance().set(next[1] + 4, (int) (bits >>> 32), 4);
                        }
                        else
                        {
                            Memory.getInstance().set(next[1], op.equals(".float")
                                    ? Float.floatToIntBits(Float.parseFloat(t[j])) : number(t[j]),
                                    size);
                        }
                    }
                }
                else if (OPERANDS.containsKey(op))
                {
                    statements.add(new ProgramStatement(this, line.getLineNumber(),
                            line.getSource(), next[0], op, Arrays.copyOfRange(t, k + 1, t.length)));
                    next[0] += 4;
                }
                else if (!op.isEmpty())
                {
                    throw new IllegalArgumentException("\"" + op + "\" is not a known instruction or directive");
                }
            }
            catch (RuntimeException | AddressErrorException e)
            {
                errors.getErrorMessages().add(new ErrorMessage(filename, line.getLineNumber(),
                        e.getMessage()));
            }
        }
        for (String name : globals)
        {
            Symbol symbol = localSymbolTable.getSymbol(name);
            if (symbol != null)
            {
                Globals.symbolTable.put(name, symbol);
            }
        }
    }

    /** The statement's operands as numbers, after OPERANDS. */
    private int[] resolve(ProgramStatement statement)
    {
        String kinds = OPERANDS.get(statement.mnemonic);
        if (statement.operands.length != kinds.length())
        {
            throw new IllegalArgumentException(
                    statement.mnemonic + " takes " + kinds.length() + " operands");
        }
        int[] args = new int[kinds.length() + 1];
        for (int j = 0; j < kinds.length(); j++)
        {
            String operand = statement.operands[j];
            char kind = kinds.charAt(j);
            if (kind == 'i')
            {
                args[j] = value(operand);
            }
            else if (kind == 'm')
            {
                int paren = operand.indexOf('(');
                String expression = paren < 0 ? operand : operand.substring(0, paren);
                args[j] = expression.isEmpty() ? 0 : value(expression);
                args[j + 1] = paren < 0 ? 0
                        : register(operand.substring(paren + 1, operand.length() - 1), 'r');
            }
            else
            {
                args[j] = register(operand, kind);
            }
        }
        return args;
    }

    private static int register(String name, char kind)
    {
        int number = kind == 'r' ? RegisterFile.getNumber(name) : Coprocessor1.getRegisterNumber(name);
        if (number < 0 || kind == 'd' && number % 2 != 0)
        {
            throw new IllegalArgumentException("\"" + name + "\" is not a valid register here");
        }
        return number;
    }

    /** A number, or a label (this file's, else a global one) with an optional +number. */
    private int value(String expression)
    {
        int plus = expression.indexOf('+', 1);
        String label = plus < 0 ? expression : expression.substring(0, plus);
        int offset = plus < 0 ? 0 : number(expression.substring(plus + 1));
        try
        {
            return number(label) + offset;
        }
        catch (NumberFormatException e)
        {
            Symbol symbol = localSymbolTable.getSymbol(label);
            symbol = symbol != null ? symbol : Globals.symbolTable.getSymbol(label);
            if (symbol == null)
            {
                throw new IllegalArgumentException("label \"" + label + "\" is not defined");
            }
            return symbol.getAddress() + offset;
        }
    }

    /** Decimal or 0x hex, negative allowed. */
    private static int number(String s)
    {
        String digits = s.startsWith("-") ? s.substring(1) : s;
        long value = digits.toLowerCase().startsWith("0x") ? Long.parseLong(digits.substring(2), 16)
                : Long.parseLong(digits);
        return (int) (s.startsWith("-") ? -value : value);
    }

    public void simulate(int[] breakpoints) throws ProcessingException
    {
        simulate(breakpoints, Integer.MAX_VALUE);
    }

    public void simulate(int maxSteps) throws ProcessingException
    {
        simulate(new int[0], maxSteps);
    }

    /**
     * Runs from the pc until it reaches a breakpoint (not executed), leaves the assembled text, a
     * syscall with $v0 = 10 runs, or maxSteps statements have run.
     */
    private void simulate(int[] breakpoints, int maxSteps) throws ProcessingException
    {
        for (int step = 0; step < maxSteps; step++)
        {
            int pc = RegisterFile.getProgramCounter();
            int index = (pc - Memory.textBaseAddress) / 4;
            if (pc < Memory.textBaseAddress || pc % 4 != 0 || index >= machineList.size()
                    || IntStream.of(breakpoints).anyMatch(b -> b == pc))
            {
                return;
            }
            ProgramStatement statement = machineList.get(index);
            RegisterFile.updateRegister(PC, pc + 4);
            try
            {
                if (!execute(statement.mnemonic, statement.args))
                {
                    return;
                }
            }
            catch (AddressErrorException | IllegalArgumentException e)
            {
                throw error(statement.program.filename, statement.line,
                        String.format("Runtime exception at 0x%08x: %s", pc, e.getMessage()));
            }
        }
    }

    /** Runs one instruction; false when it ends the program. */
    private static boolean execute(String mnemonic, int[] a) throws AddressErrorException
    {
        Memory memory = Memory.getInstance();
        switch (mnemonic)
        {
        // add and sub wrap on overflow here, just like addu and subu; in MARS, add and sub raise
        // an arithmetic overflow exception instead.
        case "add": case "addu": set(a[0], r(a[1]) + r(a[2])); break;
        case "sub": case "subu": set(a[0], r(a[1]) - r(a[2])); break;
        // mul sets only its destination register here; in MARS, mul also puts the high and low
        // halves of the product into HI and LO.
        case "mul": set(a[0], r(a[1]) * r(a[2])); break;
        case "and": set(a[0], r(a[1]) & r(a[2])); break;
        case "or": set(a[0], r(a[1]) | r(a[2])); break;
        case "xor": set(a[0], r(a[1]) ^ r(a[2])); break;
        case "slt": set(a[0], r(a[1]) < r(a[2]) ? 1 : 0); break;
        // addi wraps on overflow here, like addiu; in MARS, addi raises an arithmetic overflow
        // exception.
        case "addi": case "addiu": set(a[0], r(a[1]) + a[2]); break;
        case "andi": set(a[0], r(a[1]) & a[2]); break;
        case "ori": set(a[0], r(a[1]) | a[2]); break;
        case "slti": set(a[0], r(a[1]) < a[2] ? 1 : 0); break;
        case "sll": set(a[0], r(a[1]) << a[2]); break;
        case "srl": set(a[0], r(a[1]) >>> a[2]); break;
        case "sra": set(a[0], r(a[1]) >> a[2]); break;
        case "mult":
            long product = (long) r(a[0]) * r(a[1]);
            set(HI, (int) (product >>> 32));
            set(LO, (int) product);
            break;
        case "div":
            if (r(a[1]) != 0)
            {
                set(HI, r(a[0]) % r(a[1]));
                set(LO, r(a[0]) / r(a[1]));
            }
            break;
        case "move": set(a[0], r(a[1])); break;
        case "mflo": set(a[0], r(LO)); break;
        case "mfhi": set(a[0], r(HI)); break;
        case "mtlo": set(LO, r(a[0])); break;
        case "mthi": set(HI, r(a[0])); break;
        case "beq": if (r(a[0]) == r(a[1])) set(PC, a[2]); break;
        case "bne": if (r(a[0]) != r(a[1])) set(PC, a[2]); break;
        case "blt": if (r(a[0]) < r(a[1])) set(PC, a[2]); break;
        case "bgt": if (r(a[0]) > r(a[1])) set(PC, a[2]); break;
        case "ble": if (r(a[0]) <= r(a[1])) set(PC, a[2]); break;
        case "bge": if (r(a[0]) >= r(a[1])) set(PC, a[2]); break;
        case "beqz": if (r(a[0]) == 0) set(PC, a[1]); break;
        case "bnez": if (r(a[0]) != 0) set(PC, a[1]); break;
        case "j": set(PC, a[0]); break;
        case "jal": set(RA, r(PC)); set(PC, a[0]); break;
        case "jr": set(PC, r(a[0])); break;
        case "lui": set(a[0], a[1] << 16); break;
        case "li": set(a[0], a[1]); break;
        case "la": set(a[0], a[1] + r(a[2])); break;
        case "lw": set(a[0], memory.getWord(a[1] + r(a[2]))); break;
        case "lh": set(a[0], (short) memory.getHalf(a[1] + r(a[2]))); break;
        case "lhu": set(a[0], memory.getHalf(a[1] + r(a[2]))); break;
        case "lb": set(a[0], (byte) memory.getByte(a[1] + r(a[2]))); break;
        case "lbu": set(a[0], memory.getByte(a[1] + r(a[2]))); break;
        case "sw": memory.set(a[1] + r(a[2]), r(a[0]), 4); break;
        case "sh": memory.set(a[1] + r(a[2]), r(a[0]), 2); break;
        case "sb": memory.set(a[1] + r(a[2]), r(a[0]), 1); break;
        case "l.s": Coprocessor1.updateRegister(a[0], memory.getWord(a[1] + r(a[2]))); break;
        case "s.s": memory.set(a[1] + r(a[2]), Coprocessor1.getValue(a[0]), 4); break;
        case "l.d":
            Coprocessor1.updateRegister(a[0], memory.getWord(a[1] + r(a[2])));
            Coprocessor1.updateRegister(a[0] + 1, memory.getWord(a[1] + r(a[2]) + 4));
            break;
        case "s.d":
            memory.set(a[1] + r(a[2]), Coprocessor1.getValue(a[0]), 4);
            memory.set(a[1] + r(a[2]) + 4, Coprocessor1.getValue(a[0] + 1), 4);
            break;
        case "add.s": setFloat(a[0], getFloat(a[1]) + getFloat(a[2])); break;
        case "mul.s": setFloat(a[0], getFloat(a[1]) * getFloat(a[2])); break;
        case "add.d": setDouble(a[0], getDouble(a[1]) + getDouble(a[2])); break;
        case "mul.d": setDouble(a[0], getDouble(a[1]) * getDouble(a[2])); break;
        case "mov.s": Coprocessor1.updateRegister(a[0], Coprocessor1.getValue(a[1])); break;
        case "mov.d":
            Coprocessor1.updateRegister(a[0], Coprocessor1.getValue(a[1]));
            Coprocessor1.updateRegister(a[0] + 1, Coprocessor1.getValue(a[1] + 1));
            break;
        case "syscall":
            // Only the exit service, 10, is handled here; MARS also runs its other services, such
            // as 1, which prints an integer.
            if (r(V0) == 10)
            {
                return false;
            }
            throw new IllegalArgumentException("syscall " + r(V0) + " is not supported");
        default: // nop
        }
        return true;
    }

    private static int r(int number)
    {
        return RegisterFile.getValue(number);
    }

    private static void set(int number, int value)
    {
        RegisterFile.updateRegister(number, value);
    }

    private static float getFloat(int number)
    {
        return Float.intBitsToFloat(Coprocessor1.getValue(number));
    }

    private static void setFloat(int number, float value)
    {
        Coprocessor1.updateRegister(number, Float.floatToRawIntBits(value));
    }

    private static double getDouble(int number)
    {
        return Double.longBitsToDouble(
                Binary.twoIntsToLong(Coprocessor1.getValue(number + 1), Coprocessor1.getValue(number)));
    }

    private static void setDouble(int number, double value)
    {
        long bits = Double.doubleToRawLongBits(value);
        Coprocessor1.updateRegister(number, (int) bits);
        Coprocessor1.updateRegister(number + 1, (int) (bits >>> 32));
    }

    private static ProcessingException error(String file, int line, String message)
    {
        ErrorList errors = new ErrorList();
        errors.getErrorMessages().add(new ErrorMessage(file, line, message));
        return new ProcessingException(errors);
    }
}
