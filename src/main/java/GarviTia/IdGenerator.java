/*
 * Static pass-throughs to StringUtils2 for new ids, hex text and text bytes; the class holds no
 * state.
 */
package GarviTia;

/**
 * Byte and text helpers for identifiers and traces.
 */
class IdGenerator {

  public static String newId() {
    return StringUtils2.newId();
  }

  /** Lower-case hexadecimal text of the bytes, two digits each. */
  public static String toHex(byte[] data) {
    return StringUtils2.formatBytes(data);
  }

  /** The UTF-8 bytes of the text. */
  public static byte[] toBytes(String text) {
    return StringUtils2.toBytes(text);
  }
}
