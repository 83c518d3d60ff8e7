/*
 * Builds, saves and parses MIME multipart messages with MimeMessage, in memory and through files,
 * and checks transfer-encoding decoding, header and progress events sent to a listener, and a
 * missing closing boundary. built() makes a fixed two-part message, a quoted-printable UTF-8 text
 * part with a Content-Type too long for one line and a base64 part of 700 bytes. Several tests
 * compare against a second call of built(). Options are set through getOrSetProperty with a
 * ParamRequest. When there is no header block to parse, the outer Content-Type is passed through
 * setRootFileName.
 */
package GarviTia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartMessageTest {
  /**
   * TEXT mixes a non-ASCII character, an '=' and a 100-character run, so its encoded form needs
   * escapes and soft line breaks to keep within 76-character lines.
   */
  static final String TEXT = "café = ok\r\n" + "x".repeat(100) + "\r\nend";
  /**
   * Longer than one header line, so the saved header must be folded, as buildAndParseRoundTrip
   * checks.
   */
  static final String LONG_TYPE = "text/plain; name=\"a long file name with several words that runs past the fold width.txt\"";

  static MimeMessage built(List<String> events) {
    byte[] binary = new byte[700];
    // The byte cast wraps, so the 700 bytes cycle through every value 0 to 255 and include CR, LF
    // and high bytes.
    for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;
    MimeMessage msg = new MimeMessage(listener(events), new Object());
    msg.getOrSetProperty(new ParamRequest("IncludeHeaders", null, "true"));
    msg.getParts().add(new MimePart("Content-Type: " + LONG_TYPE + "\r\nContent-Transfer-Encoding: quoted-printable", 0, TEXT.getBytes(UTF_8)));
    msg.getParts().add(new MimePart("Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64", 0, binary));
    return msg;
  }

  /**
   * Records each header as "partIndex:name=value" and each progress report as "%n" in the caller's
   * list, which headerEventsAndProgress compares.
   */
  static MimeEventListener listener(List<String> events) {
    return new MimeEventListener() {
      public void onHeader(int partIndex, String name, byte[] value) {
        events.add(partIndex + ":" + name + "=" + new String(value, UTF_8));
      }

      public void onProgress(int percent) {
        events.add("%" + percent);
      }
    };
  }

  @Test
  void buildAndParseRoundTrip() {
    MimeMessage msg = built(new ArrayList<>());
    msg.saveToBytes();
    String raw = new String(msg.getRootBytes(), UTF_8);
    String boundary = msg.getBoundary();
    assertTrue(raw.startsWith("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n--" + boundary + "\r\n"), raw);
    assertTrue(raw.endsWith("\r\n--" + boundary + "--\r\n"));
    assertFalse(raw.contains(LONG_TYPE));
    // Removing each CRLF-plus-space restores the full header, so folding only inserts line breaks
    // before existing spaces.
    assertTrue(raw.replace("\r\n ", " ").contains("Content-Type: " + LONG_TYPE + "\r\n"));
    // No line of the saved message, body or header, exceeds 76 characters.
    for (String line : raw.split("\r\n")) assertTrue(line.length() <= 76, line);

    MimeMessage parsed = new MimeMessage(null, new Object());
    parsed.setRootBytes(raw.getBytes(UTF_8));
    parsed.loadFromBytes();
    assertEquals(boundary, parsed.getBoundary());
    assertEquals(2, parsed.getParts().size());
    assertEquals(LONG_TYPE, HeaderList.findValue(parsed.getPart(0).getHeaders(), "Content-Type"));
    assertEquals(TEXT, new String(parsed.getPartBytes(0), UTF_8));
    // built() is deterministic, so a fresh instance supplies the original binary bytes to compare
    // with the parsed content.
    assertArrayEquals(((MimePart) built(new ArrayList<>()).getParts().get(1)).data, parsed.getPart(1).getContent());
  }

  /**
   * Four parts under boundary b1: quoted-printable with escapes and a soft break, base64 split
   * over two lines, an x-uuencode block, and quoted-printable with the invalid escape =ZZ.
   */
  static final String ENCODED = "--b1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
      + "caf=C3=A9 =3D soft=\r\n break\r\nline 2\r\n"
      + "--b1\r\nContent-Transfer-Encoding: base64\r\n\r\nSGVsbG8g\r\nd29ybGQ=\r\n"
      + "--b1\r\nContent-Transfer-Encoding: x-uuencode\r\n\r\nbegin 644 cat.txt\r\n#0V%T\r\n`\r\nend\r\n"
      + "--b1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nbad =ZZ escape\r\n--b1--\r\n";

  @Test
  void decodesQuotedPrintableBase64AndUuencodeBodies() {
    MimeMessage msg = new MimeMessage(null, new Object());
    msg.setRootFileName("Content-Type: multipart/mixed; boundary=b1");
    ByteArrayInputStream in = new ByteArrayInputStream(ENCODED.getBytes(UTF_8));
    msg.loadFromStream(in);
    assertEquals(4, msg.getParts().size());
    // The soft break "=\r\n" joins "soft" to " break", =3D gives '=', and the CRLF before the next
    // boundary is not part of the body.
    assertEquals("café = soft break\r\nline 2", new String(msg.getPartBytes(0), UTF_8));
    assertEquals("Hello world", new String(msg.getPartBytes(1), UTF_8));
    assertEquals("Cat", new String(msg.getPartBytes(2), UTF_8));
    // Loading succeeded with four parts, so the bad escape is reported only when the part is
    // decoded, as an AmqpException with code 304.
    assertEquals(304, assertThrows(AmqpException.class, () -> msg.getPartBytes(3)).getCode());
    msg.getOrSetProperty(new ParamRequest("IgnoreInvalidQPEncoding", null, "true"));
    // With IgnoreInvalidQPEncoding set, the invalid escape is passed through as written.
    assertEquals("bad =ZZ escape", new String(msg.getPartBytes(3), UTF_8));
    assertEquals(ENCODED.length(), in.available(), "the caller's stream is put back");
  }

  @Test
  void bodiesDecodedToTempFile(@TempDir Path dir) throws Exception {
    MimeMessage msg = built(new ArrayList<>());
    File file = dir.resolve("message.eml").toFile();
    // For file saving and loading, the root bytes hold the file path rather than message content.
    msg.setRootBytes(file.getPath().getBytes(UTF_8));
    msg.saveToFile();

    MimeMessage parsed = new MimeMessage(null, new Object());
    parsed.setTempFilePath(dir.resolve("tmp").toString());
    // The temp directory must exist before loadFromFile, which writes decoded bodies there;
    // getPartBody then returns a path inside it.
    Files.createDirectory(dir.resolve("tmp"));
    parsed.setRootBytes(file.getPath().getBytes(UTF_8));
    parsed.loadFromFile();
    Path body = Path.of(parsed.getPartBody(0));
    assertEquals(dir.resolve("tmp"), body.getParent());
    assertEquals(TEXT, Files.readString(body));

    // saved back to its own file with one part changed: the other part survives, and reads after a save
    parsed.getOrSetProperty(new ParamRequest("IncludeHeaders", null, "true"));
    parsed.setPartBytes(0, "new".getBytes(UTF_8));
    // Saved over the same file it was loaded from, with only part 0 replaced.
    parsed.saveToFile();
    parsed.loadFromFile();
    assertEquals("new", new String(parsed.getPartBytes(0), UTF_8));
    parsed.saveToBytes();
    // After the file round trip and a saveToBytes, part 1 still decodes to the original 700 bytes.
    assertArrayEquals(((MimePart) built(new ArrayList<>()).getParts().get(1)).data, parsed.getPartBytes(1));
  }

  @Test
  void headerEventsAndProgress() {
    MimeMessage msg = built(new ArrayList<>());
    msg.saveToBytes();
    List<String> events = new ArrayList<>();

    MimeMessage parsed = new MimeMessage(listener(events), new Object());
    parsed.setRootBytes(msg.getRootBytes());
    parsed.loadFromBytes();
    // Exactly one final "%100" is required; the other progress events are dropped so only header
    // events are compared, in order.
    assertTrue(events.remove("%100"));
    events.removeIf(e -> e.startsWith("%"));
    // Message-level headers carry index -1 and part headers their part index; the folded
    // Content-Type arrives unfolded.
    assertEquals(List.of("-1:MIME-Version=1.0",
        "-1:Content-Type=multipart/mixed; boundary=\"" + msg.getBoundary() + "\"",
        "0:Content-Type=" + LONG_TYPE, "0:Content-Transfer-Encoding=quoted-printable",
        "1:Content-Type=application/octet-stream", "1:Content-Transfer-Encoding=base64"), events);
  }

  @Test
  void missingClosingBoundary() {
    // The body has no closing "--b1--" line.
    String text = "--b1\r\nContent-Type: text/plain\r\n\r\nunfinished";
    MimeMessage msg = new MimeMessage(null, new Object());
    msg.setRootFileName("Content-Type: multipart/mixed; boundary=b1");
    msg.setRootBytes(text.getBytes(UTF_8));
    // By default a missing closing boundary fails the load with code 282.
    assertEquals(282, assertThrows(AmqpException.class, msg::loadFromBytes).getCode());
    msg.setAllowMissingBoundary(true);
    msg.setRootFileName("Content-Type: multipart/mixed; boundary=b1");
    msg.loadFromBytes();
    // With the allowance set, the last body runs to the end of the input.
    assertEquals("unfinished", new String(msg.getPartBytes(0), UTF_8));
  }
}
