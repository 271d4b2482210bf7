package edu.bellenor.kurmasz.warszawa.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Various Java array-related utility methods
 * 
 *
 */
public class ArrayUtils
{
  /**
   * Created on first use and then shared by every call to permute(int[]) that supplies no
   * generator of its own.
   */
  private static Random defaultRandom = null;
  
  static Random getRandom()
  {
    if (defaultRandom == null) {
      defaultRandom = new Random();
    }
    return defaultRandom;
  }

  /**
   * A size larger than the source length is rejected; a negative size makes Array.newInstance
   * throw NegativeArraySizeException. When the source is empty, size can only be 0, and the same
   * array object is returned rather than a copy.
   */
  private static Object shrinkToFit(Object array, int length, int size)
  {
    if (size > length) {
      throw new IllegalArgumentException ("size must be <= array.length");
    }
    else if (length == 0) {
      return array;
    }
    // The component type is read from the runtime array, so a T[] copy keeps the element class of
    // the argument.
    Object copy = Array.newInstance(array.getClass().getComponentType(), size);
    System.arraycopy(array, 0, copy, 0, size);
    return copy;
  }

  /**
   * Creates a new long[] array of length <code>size</code> and copies the first <code>size</code>
   * elements of <code>array</code>.
   * 
   * @param size
   * @return
   */
  public static long[] shrinkToFit(long array[], int size)
  {
    return (long[]) shrinkToFit(array, array.length, size);
  }

  /**
   * Creates a new int[] array of length <code>size</code> and copies the first <code>size</code>
   * elements of <code>array</code>.
   * 
   * @param size
   * @return
   */
  public static int[] shrinkToFit(int array[], int size)
  {
    return (int[]) shrinkToFit(array, array.length, size);
  }

  /**
   * Creates a new T[] array of length <code>size</code> and copies the first <code>size</code>
   * elements of <code>array</code>.
   * 
   * @param size
   * @return
   */
  public static <T> T[] shrinkToFit(T array[], int size)
  {
    return (T[]) shrinkToFit(array, array.length, size);
  }

  /**
   * Randomly permutes the elements in <code>array</code> using <code>random</code> to generate
   * random values.
   * 
   * @param <T>
   * @param array
   * @param random
   */
  public static <T> void permute(T[] array, Random random)
  {
    // Arrays.asList is a view backed by the array, so shuffling the list permutes the array in
    // place.
    Collections.shuffle(Arrays.asList(array), random);
  }

  /**
   * Randomly permutes the elements in <code>array</code> using a randomly chosen seed to generate
   * random values.
   * 
   * @param <T>
   * @param array
   */
  public static <T> void permute(T[] array)
  {
    Collections.shuffle(Arrays.asList(array));
  }

  /**
   * Randomly permutes the elements in <code>data</code> using <code>random</code> to generate
   * random values.
   * 
   * @param data
   *          int array to be permuted
   * @param random
   *          Random number generator used to generate random values during permutation
   */
  public static void permute(int[] data, Random random)
  {
    // Fisher-Yates shuffle.
    if (data.length <= 1) {
      return;
    }
    int temp;
    int j;

    // Each pass picks j in [0, i], which gives every ordering the same chance. For length 3, i
    // takes 2 and then 1, so two nextInt calls are made.
    for (int i = data.length - 1; i > 0; i--) {
      j = random.nextInt(i + 1);
      // random integer j may be 'i' itself
      if (j != i) {
        temp = data[j];
        data[j] = data[i];
        data[i] = temp;
      }
    }
  }

  /**
   * Randomly permutes the elements in <code>data</code> using the default <code>Random</code>
   * object.
   * 
   * @param data
   *          int array to be permuted
   */
  public static void permute(int[] data)
  {
    permute(data, getRandom());
  }

}
