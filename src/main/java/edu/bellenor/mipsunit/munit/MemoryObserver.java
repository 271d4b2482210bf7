/*
 * Keeps the set of byte addresses written while it observes the simulator's memory. Every write
 * notice adds each byte it covers, reads are ignored, and remove takes given bytes back out of the
 * set.
 */
package edu.bellenor.mipsunit.munit;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import mars.mips.hardware.AccessNotice;
import mars.mips.hardware.MemoryAccessNotice;

/**
 * Records the address of every byte written to the simulator's memory while it is attached.
 */
public class MemoryObserver implements Observer
{
    private final Set<Integer> modified = new HashSet<Integer>();

    public void update(Observable memory, Object notice)
    {
        if (notice instanceof MemoryAccessNotice
                && ((MemoryAccessNotice) notice).getAccessType() == AccessNotice.WRITE)
        {
            MemoryAccessNotice write = (MemoryAccessNotice) notice;
            for (int i = 0; i < write.getLength(); i++)
            {
                // A 4-byte write at 0x10010000 adds 0x10010000 through 0x10010003, the
                // four-address set that the store test expects.
                modified.add(write.getAddress() + i);
            }
        }
    }

    public Set<Integer> modificationSet()
    {
        // Returns the live set, not a copy, so a caller's changes also change this observer's
        // record.
        return modified;
    }

    /**
     * Takes the bytes from address to address + length - 1 out of the set.
     */
    public void remove(int address, int length)
    {
        for (int i = 0; i < length; i++)
        {
            modified.remove(address + i);
        }
    }
}
