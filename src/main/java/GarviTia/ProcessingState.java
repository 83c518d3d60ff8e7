/*
 * Converts a whole MIME body at once between its transfer encoding and raw bytes: the caller sets
 * input and output, then calls one method, which drains input and writes to output. Text passes as
 * ISO-8859-1, so every byte maps to one char and back unchanged. Uuencode needs readUuencodeHeader
 * first to skip to the data, then decodeUuencode.
 */
package GarviTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * The body codec of a MIME message: each method reads all of input and writes the result to
 * output. Quoted-printable (RFC 2045) goes line by line through commons-codec, so hard line
 * breaks stay CRLF; Base64 is the JDK's MIME codec (lines of 76); uuencode is decoded here.
 */
public class ProcessingState {
  private static final byte[] CRLF = {'\r', '\n'};
  public InputStream input;
  public OutputStream output;

  /** MimeMessage passes no owner and a lock of its own; the codec keeps neither. */
  public ProcessingState(Object owner, Object lock) {
  }

  private String readText() throws IOException {
    return new String(input.readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Decodes quoted-printable. A soft line break ("=" at a line end) joins the lines. With
   * ignoreInvalid, an "=" that starts no valid escape is kept as it stands; otherwise it fails.
   */
  public void decodeQuotedPrintable(boolean ignoreInvalid) throws IOException {
    // Soft breaks go first, with any spaces or tabs after the "=", so "a=\r\nb" becomes "ab"
    // before lines are split.
    String text = readText().replaceAll("=[ \t]*\r?\n", "");
    // A lone "=" becomes "=3D", which decodes back to "=": "x=ZZ" comes out as "x=ZZ" instead of
    // failing with a DecoderException.
    if (ignoreInvalid) text = text.replaceAll("=(?![0-9A-Fa-f]{2})", "=3D");
    // Limit -1 keeps empty trailing lines, so a body ending in a line break still ends in CRLF;
    // bare LF breaks also come out as CRLF.
    String[] lines = text.split("\r?\n", -1);
    try {
      for (int i = 0; i < lines.length; i++) {
        if (i > 0) output.write(CRLF);
        output.write(QuotedPrintableCodec.decodeQuotedPrintable(bytes(lines[i])));
      }
    } catch (DecoderException x) {
      throw new IOException(x);
    }
  }

  /** Encodes quoted-printable (lines of at most 76); each CRLF of the input stays a line break. */
  public void encodeQuotedPrintable() throws IOException {
    // Only CRLF splits lines; a bare LF stays inside its line and is encoded as =0A.
    String[] lines = readText().split("\r\n", -1);
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) output.write(CRLF);
      // Strict mode adds soft line breaks so that no encoded line exceeds 76 characters, and it
      // encodes whitespace at a line end.
      output.write(QuotedPrintableCodec.encodeQuotedPrintable(null, bytes(lines[i]), true));
    }
  }

  public void decodeBase64() throws IOException {
    output.write(Base64.getMimeDecoder().decode(input.readAllBytes()));
  }

  public void encodeBase64() throws IOException {
    output.write(Base64.getMimeEncoder().encode(input.readAllBytes()));
  }

  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = input.read()) >= 0 && b != '\n') line.write(b);
    // Returns null only at the end of input with nothing read; a last line without a line break is
    // still returned.
    if (b < 0 && line.size() == 0) return null;
    return new String(line.toByteArray(), StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
  }

  /** Skips the lines before the "begin mode name" line of a uuencoded body, and that line. */
  public void readUuencodeHeader() throws IOException {
    String line;
    while ((line = readLine()) != null && !line.startsWith("begin ")) {
    }
  }

  /**
   * Decodes uuencoded lines up to the "end" line: the first character of each gives its byte
   * count, then every four characters (each 6 bits, offset by 32) give three bytes.
   */
  public void decodeUuencode() throws IOException {
    String line;
    while ((line = readLine()) != null && !line.equals("end")) {
      if (line.isEmpty()) continue;
      // For "#" (35) the count is 3; for "`" (96) the & 63 gives 0, so such a line adds no bytes.
      int count = (line.charAt(0) - 32) & 63;
      for (int i = 1, done = 0; done < count; i += 4) {
        int bits = 0;
        for (int k = 0; k < 4; k++) {
          // Characters past the line's end count as 0, so a short last group still yields its
          // bytes.
          bits = (bits << 6) | (i + k < line.length() ? (line.charAt(i + k) - 32) & 63 : 0);
        }
        for (int k = 0; k < 3 && done < count; k++, done++) {
          // write keeps only the low 8 bits, so no mask is needed: for "#0V%T" the groups 16, 54,
          // 5, 52 give bits 4415860 and bytes 67, 97, 116.
          output.write(bits >> (16 - 8 * k));
        }
      }
    }
  }
}
