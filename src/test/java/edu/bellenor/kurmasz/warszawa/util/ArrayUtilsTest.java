/*
 * Checks ArrayUtils. shrinkToFit must copy a leading part of a primitive or object array, keep the
 * runtime element class, refuse a size larger than the array, and return an empty input as the
 * same instance. permute must shuffle in place, give the same order for equal seeds and keep
 * exactly the same elements.
 */
package edu.bellenor.kurmasz.warszawa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ArrayUtilsTest
{
    @Test
    public void shrinkToFitCopiesTheFirstElementsAndKeepsTheElementClass()
    {
        assertArrayEquals(new long[] { 1, 2 }, ArrayUtils.shrinkToFit(new long[] { 1, 2, 3 }, 2));
        assertArrayEquals(new int[] { 1 }, ArrayUtils.shrinkToFit(new int[] { 1, 2, 3 }, 1));
        Object[] strings = new String[] { "a", "b", "c" };
        Object[] shrunk = ArrayUtils.shrinkToFit(strings, 2);
        // The variable is typed Object[] but holds Strings, so the result's class must be
        // String[], not Object[].
        assertEquals(String[].class, shrunk.getClass());
        assertArrayEquals(new String[] { "a", "b" }, shrunk);
    }

    @Test
    public void shrinkToFitRefusesALargerSizeAndReturnsAnEmptyArray()
    {
        assertThrows(IllegalArgumentException.class, () -> ArrayUtils.shrinkToFit(new int[2], 3));
        int[] empty = new int[0];
        // assertSame, not assertArrayEquals: a zero-length input must come back as the very same
        // instance.
        assertSame(empty, ArrayUtils.shrinkToFit(empty, 0));
    }

    @Test
    public void permuteReordersInPlaceAndASeedRepeatsTheOrder()
    {
        int[] ints = { 1, 2, 3, 4, 5, 6, 7, 8 };
        int[] sameSeed = ints.clone();
        ArrayUtils.permute(ints, new Random(7));
        ArrayUtils.permute(sameSeed, new Random(7));
        assertArrayEquals(sameSeed, ints);
        ArrayUtils.permute(ints);
        // The unseeded shuffle has no known order, so sorting it afterwards checks only that no
        // element was lost or duplicated.
        Arrays.sort(ints);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, ints);

        Integer[] objects = { 1, 2, 3, 4, 5, 6, 7, 8 };
        Integer[] sameOrder = objects.clone();
        ArrayUtils.permute(objects, new Random(7));
        ArrayUtils.permute(sameOrder, new Random(7));
        assertArrayEquals(sameOrder, objects);
        ArrayUtils.permute(objects);
        Arrays.sort(objects);
        assertArrayEquals(new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8 }, objects);
    }
}
