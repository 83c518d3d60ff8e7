package GarviTia;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.BCodec;
import org.apache.commons.codec.net.QCodec;

/**
 * Turns names and header text into bytes and back, in a named charset or in UTF-8, and folds and
 * decodes header values (RFC 5322 folding, RFC 2047 encoded words).
 */
public class PathUtil {
  /** An encoded word, with the white space that joins it to a following encoded word. */
  private static final Pattern ENCODED_WORD =
      Pattern.compile("(=\\?[^?]+\\?([BbQq])\\?[^?]*\\?=)(\\s+(?==\\?[^?]+\\?[BbQq]\\?[^?]*\\?=))?");

  public static byte[] encodeWithCharset(String text, String charset) {
    return text.getBytes(Charset.forName(charset));
  }

  public static String decodeWithCharset(byte[] data, String charset) {
    return new String(data, Charset.forName(charset));
  }

  public static byte[] encodeDefault(String text) {
    return StringUtil.toBytes(text);
  }

  /** The header name and value folded into lines of the width; header bytes are UTF-8, so the charset adds nothing. */
  public static String fold(String name, String value, int width, String charset) {
    return new HeaderLineCodec().fold(name, value, width);
  }

  /**
   * The header value with each encoded word (=?charset?B|Q?text?=) decoded, and the white space
   * between two encoded words dropped (RFC 2047); a word that does not decode stays.
   */
  public static String decode(String value) {
    Matcher m = ENCODED_WORD.matcher(value);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String word = m.group();
      try {
        word = m.group(2).equalsIgnoreCase("B") ? new BCodec().decode(m.group(1)) : new QCodec().decode(m.group(1));
      } catch (DecoderException ex) {
        // kept as written
      }
      m.appendReplacement(out, Matcher.quoteReplacement(word));
    }
    return m.appendTail(out).toString();
  }
}
