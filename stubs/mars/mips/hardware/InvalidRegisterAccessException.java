/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.mips.hardware;

public class InvalidRegisterAccessException extends Exception
{
}
