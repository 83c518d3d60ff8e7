package GarviTia;

import java.util.Arrays;

/**
 * A growable byte buffer.
 */
public class ByteArrayBuilder {
  /** Equal lengths and contents; two nulls are equal. */
  public static boolean bytesEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}
