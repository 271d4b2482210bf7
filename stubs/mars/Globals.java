/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars;

import mars.assembler.SymbolTable;
import mars.venus.VenusUI;

public class Globals
{
    /** The labels named by .globl, filled by MIPSprogram.assemble. */
    public static SymbolTable symbolTable = new SymbolTable();

    private static VenusUI gui = null;

    public static void initialize(boolean gui)
    {
        // Ignores gui and only resets symbolTable, unlike MARS's fuller setup.
        symbolTable = new SymbolTable();
    }

    public static VenusUI getGui()
    {
        return gui;
    }

    public static void setGui(VenusUI ui)
    {
        gui = ui;
    }
}
