package GarviTia;

import java.nio.charset.StandardCharsets;

/**
 * Byte and text helpers for identifiers and traces.
 */
class IdGenerator {

  public static String newId() {
    return StringUtils2.newId();
  }

  /** Lower-case hexadecimal text of the bytes, two digits each. */
  public static String toHex(byte[] data) {
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data) {
      sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return sb.toString();
  }

  /** The UTF-8 bytes of the text. */
  public static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
