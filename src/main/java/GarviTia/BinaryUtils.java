/*
 * Adds a UTF-8 decoding of a byte range to the conversions of StringUtils2.
 */
package GarviTia;

import java.nio.charset.StandardCharsets;

/**
 * Another name of StringUtils2, for byte conversions.
 */
public class BinaryUtils extends StringUtils2 {
  /** The UTF-8 text of length bytes of data from offset. */
  public static String bytesToString(byte[] data, int offset, int length) {
    return new String(data, offset, length, StandardCharsets.UTF_8);
  }
}
