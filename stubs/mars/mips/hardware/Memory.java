/*
 * Stand-in for the MARS MIPS simulator (see README.md), written for this project from the calls
 * that MARSSimulator makes. It is not MARS.
 */
package mars.mips.hardware;

import java.util.HashMap;
import java.util.Observable;

/**
 * Little-endian memory. Text starts at textBaseAddress and data, heap and stack follow from
 * 0x10000000; an address below textBaseAddress, or one not aligned to the size read or written,
 * is an address error. Every write tells the observers with a MemoryAccessNotice.
 */
public class Memory extends Observable
{
    public static int stackPointer = 0x7fffeffc;
    public static final int textBaseAddress = 0x00400000;

    private static final Memory instance = new Memory();

    private final HashMap<Integer, Byte> bytes = new HashMap<Integer, Byte>();

    public static Memory getInstance()
    {
        return instance;
    }

    public void clear()
    {
        bytes.clear();
    }

    public int getWord(int address) throws AddressErrorException
    {
        return get(address, 4);
    }

    /** Zero-extended. */
    public int getHalf(int address) throws AddressErrorException
    {
        return get(address, 2);
    }

    /** Zero-extended. */
    public int getByte(int address) throws AddressErrorException
    {
        return get(address, 1);
    }

    /** Writes the low length bytes of value. */
    public void set(int address, int value, int length) throws AddressErrorException
    {
        check(address, length);
        for (int i = 0; i < length; i++)
        {
            bytes.put(address + i, (byte) (value >> 8 * i));
        }
        setChanged();
        notifyObservers(new MemoryAccessNotice(AccessNotice.WRITE, address, length));
    }

    /**
     * Reads notify no observers here, unlike MARS, which sends READ notices as well.
     */
    private int get(int address, int length) throws AddressErrorException
    {
        check(address, length);
        int value = 0;
        for (int i = length - 1; i >= 0; i--)
        {
            Byte b = bytes.get(address + i);
            value = value << 8 | (b == null ? 0 : b & 0xff);
        }
        return value;
    }

    private static void check(int address, int length) throws AddressErrorException
    {
        // Everything from textBaseAddress up is mapped here, unlike MARS, which throws outside its
        // segments; 0x80000000 and above is negative and fails, though MARS maps kernel text and
        // data there.
        if (address < textBaseAddress || address % length != 0)
        {
            throw new AddressErrorException(
                    String.format("address 0x%08x is out of range or not aligned", address));
        }
    }
}
