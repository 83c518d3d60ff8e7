/*
 * All the string accessors lead to toText, and setString resets before appending, so it replaces
 * the content rather than extending it; the append methods pass through to ByteArrayBuilder.
 */
package GarviTia;

/**
 * Despite its name, a byte buffer that also serves as a text holder (UTF-8): an empty buffer is
 * the empty string.
 */
public class FrameLogger extends ByteArrayBuilder {

  public static String format(String template, Object... args) {
    return String.format(template, args);
  }

  public void appendByte(byte b) {
    append(b);
  }

  /** Appends the first length bytes of data. */
  public void append(byte[] data, int length) {
    append(data, 0, length);
  }

  public void appendFormat(String format, Object... args) {
    append(String.format(format, args));
  }

  /** Appends the bytes as hex text, 16 to a line. */
  public void appendHex(byte[] data) {
    StringBuilder hex = new StringBuilder();
    // Each byte becomes two uppercase hex digits, and a negative byte prints as its unsigned
    // value, so -1 gives FF. The 16th byte of each line ends with CRLF instead of a space.
    for (int i = 0; i < data.length; i++) hex.append(String.format(i % 16 == 15 ? "%02X\r\n" : "%02X ", data[i]));
    append(hex.toString());
  }

  public String getText() {
    return getString();
  }

  public String getString() {
    return toText();
  }

  /** Replaces the content; null empties it. */
  public void setString(String value) {
    reset();
    if (value != null) {
      append(value);
    }
  }

  public String getValue() {
    return getString();
  }

  public void setValue(String value) {
    setString(value);
  }
}
