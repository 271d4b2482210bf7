/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.venus;

/**
 * The simulator's window. The stand-in has none, so this class is empty.
 */
public class VenusUI
{
}
