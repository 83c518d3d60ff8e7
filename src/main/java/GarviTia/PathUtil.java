package GarviTia;

import java.nio.charset.Charset;

/**
 * Turns names and header text into bytes and back, in a named charset or in UTF-8.
 */
public class PathUtil {
  public static byte[] encodeWithCharset(String text, String charset) {
    return text.getBytes(Charset.forName(charset));
  }

  public static String decodeWithCharset(byte[] data, String charset) {
    return new String(data, Charset.forName(charset));
  }

  public static byte[] encodeDefault(String text) {
    return StringUtil.toBytes(text);
  }
}
