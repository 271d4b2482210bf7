/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.assembler;

import java.util.HashMap;

/**
 * Labels by name.
 */
@SuppressWarnings("serial")
public class SymbolTable extends HashMap<String, Symbol>
{
    /** Null when the label is absent. */
    public Symbol getSymbol(String label)
    {
        return get(label);
    }
}
