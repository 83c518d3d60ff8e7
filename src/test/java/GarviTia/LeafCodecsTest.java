/*
 * Exercises several small components, each checked against the JDK or known input. A zlib
 * compressor and a raw-deflate encoding stream are verified by feeding their output to
 * java.util.zip.Inflater. The other tests cover a chunked byte queue, a Set-Cookie parser, QUIC
 * variable-length integers inside a frame, a set of long ranges and a SASL PLAIN credential
 * formatter. The private helpers build repeated UTF-8 text, drain an Inflater through a 512-byte
 * buffer and join byte arrays, so each test can compare decoded output with the exact input bytes.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class LeafCodecsTest {

  private static byte[] text(String s, int times) {
    return s.repeat(times).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Loops until inflate returns 0, which happens when the input is used up, the stream has ended,
   * or more input is needed. The Inflater keeps its state, so a later call continues the same
   * stream with more bytes.
   */
  private static byte[] inflate(Inflater inflater, byte[] input) throws Exception {
    inflater.setInput(input);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    int n;
    while ((n = inflater.inflate(buf)) > 0) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    return out.toByteArray();
  }

  @Test
  void zlibStreamWithFlushInflates() throws Exception {
    byte[] first = text("The quick brown fox jumps over the lazy dog. ", 300);
    byte[] second = text("0123456789", 50);
    ZlibCompressor zlib = new ZlibCompressor();
    byte[] head = concat(zlib.deflate(first), zlib.flush());
    // One Inflater is reused for both halves, so the second call continues the same zlib stream
    // rather than expecting a new header.
    Inflater inflater = new Inflater();
    // After a flush, a reader gets every byte given so far.
    assertArrayEquals(first, inflate(inflater, head));
    // second is 500 bytes ("0123456789" fifty times). deflate(second, 10, 300) compresses 300
    // bytes starting at offset 10, hence the expected copyOfRange(second, 10, 310).
    byte[] tail = concat(zlib.deflate(second, 10, 300), zlib.finish());
    assertArrayEquals(Arrays.copyOfRange(second, 10, 310), inflate(inflater, tail));
    // The Adler-32 trailer matched, or inflate would have failed.
    assertTrue(inflater.finished());
    // A remaining count of 0 shows that finish emitted nothing after the stream's end.
    assertEquals(0, inflater.getRemaining());

    // A compressor finished with no input still yields a complete zlib stream that inflates to
    // zero bytes.
    byte[] empty = new ZlibCompressor().finish();
    Inflater emptyInflater = new Inflater();
    assertEquals(0, inflate(emptyInflater, empty).length);
    assertTrue(emptyInflater.finished());
  }

  @Test
  void encodingStreamGivesRawDeflateToItsListener() throws Exception {
    byte[] data = text("abcabcabd", 100);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EncodingStream stream = new EncodingStream(16);
    stream.setListener((b, off, len) -> out.write(b, off, len));
    // The 900-byte input is supplied as 500 bytes and then the last 400, with encode called
    // between, after, and once more after finish, so the listener sees the whole stream in order.
    stream.setInput(data, 0, 500);
    stream.encode(data, 0, 64);
    stream.setInput(data, 500, data.length - 500);
    stream.encode(data, 0, 0);
    stream.finish();
    stream.encode(data, 0, 0);
    assertTrue(stream.isFinished());
    // Inflater(true) expects raw deflate with no zlib header or trailer, so this also proves the
    // listener received neither.
    assertArrayEquals(data, inflate(new Inflater(true), out.toByteArray()));
  }

  @Test
  void chunkQueueReadsAcrossChunks() {
    ChunkedByteBuffer queue = new ChunkedByteBuffer();
    // write takes an offset and a length, so only the five bytes after the leading x are queued;
    // with "fgh" the queue holds 8 bytes across two writes.
    queue.write("xabcde".getBytes(), 1, 5);
    queue.write("fgh".getBytes(), 0, 3);
    // Fewer bytes than asked for come back without padding.
    assertEquals("abcdefgh", new String(queue.read(10)));
    queue.write("ijk".getBytes(), 0, 3);
    // read(2) consumes "ij" first, so the next read gets only the single byte left and the size
    // drops to 0.
    byte[] ij = queue.read(2);
    assertEquals("k", new String(queue.read(5)));
    assertEquals("ij", new String(ij));
    assertEquals(0, queue.getSize());
  }

  @Test
  void setCookieAttributes() throws SqlException {
    // The first name=value pair gives the name and value, and Expires comes back exactly as
    // written; Discard is absent, so it stays false.
    Cookie c = Cookie.parse("SID=31d4d96e407aad42; Path=/docs; Domain=example.com; "
        + "Expires=Wed, 09 Jun 2021 10:18:14 GMT; Secure; HttpOnly");
    assertEquals("SID", c.getName());
    assertEquals("31d4d96e407aad42", c.getValue());
    assertEquals("/docs", c.getPath());
    assertEquals("example.com", c.getDomain());
    assertEquals("Wed, 09 Jun 2021 10:18:14 GMT", c.getExpires());
    assertTrue(c.isSecure());
    assertFalse(c.isDiscard());

    // Attributes come after the first part only, and are absent as "".
    Cookie plain = Cookie.parse("secure=no ; lang=en-US");
    assertEquals("secure", plain.getName());
    assertFalse(plain.isSecure());
    assertEquals("", plain.getPath());
    // Input holding only separators and spaces yields null rather than a cookie.
    assertNull(Cookie.parse(" ; "));
  }

  @Test
  void quicVarintVectors() {
    // RFC 9000, appendix A.1.
    Object[][] vectors = {
        {"c2197c5eff14e88c", 151288809941952652L}, {"9d7f3e7d", 494878333L}, {"7bbd", 15293L}, {"25", 37L}};
    for (Object[] v : vectors) {
      CancelPushFrame frame = new CancelPushFrame();
      frame.setPayload(java.util.HexFormat.of().parseHex((String) v[0]));
      frame.decodeFrame();
      assertTrue(frame.toString().endsWith("PushId(" + v[1] + ")"), frame.toString());
      // Clearing payload before encodeFrame makes the encoded bytes come only from the decoded
      // push id, so the hex comparison checks a true round trip.
      frame.payload = null;
      frame.encodeFrame();
      assertEquals(v[0], IdGenerator.toHex(frame.payload));
    }
  }

  private static List<String> ranges(RangeSet set) {
    List<String> out = new ArrayList<>();
    // toList holds RangeNode objects printed as start-end, so a single value v shows as v-v, and
    // -5 shows as -5--5.
    for (Object o : set.toList()) out.add(((RangeNode) o).start + "-" + ((RangeNode) o).end);
    return out;
  }

  @Test
  void rangeSetMergesAndRemoves() {
    RangeSet set = new RangeSet();
    for (long v : new long[] {1, 2, 3, 5, 6, 7, 10}) assertTrue(set.addValue(v));
    assertEquals(List.of("1-3", "5-7", "10-10"), ranges(set));
    // 4 bridges 1-3 and 5-7 into one range, and 6 is already inside, so addValue returns false. 0
    // then extends the low end to 0-7, while -5 stays a separate range.
    assertTrue(set.addValue(4));
    assertFalse(set.addValue(6));
    set.addValue(0);
    set.addValue(-5);
    assertEquals(List.of("-5--5", "0-7", "10-10"), ranges(set));

    // The argument is read as pairs: remove 3..4 and 6..12. The result lists the stretches
    // actually removed as start, end pairs (3-4, 6-7, 10-10), leaving 0-2 and 5-5.
    List<?> removed = set.removeRanges(new long[] {3, 4, 6, 12});
    assertEquals(List.of(3L, 4L, 6L, 7L, 10L, 10L), removed);
    assertEquals(List.of("-5--5", "0-2", "5-5"), ranges(set));
    assertEquals(5, set.getTail().end);
  }

  @Test
  void saslPlainCredentialWithAndWithoutEncoding() {
    CredentialFormatter f = new CredentialFormatter();
    // Arguments are user, password, authorization identity, but the output puts the authorization
    // identity first, with NUL between fields.
    assertEquals("admin\0user\0secret", f.formatCredential("user", "secret", "admin"));
    String password = "p".repeat(80);
    // An empty authorization identity still leaves the leading NUL. The 86 bytes encode to 116
    // Base64 characters, more than one 76-character MIME line.
    f.encodingMode = 1;
    // Base64 of the same text, with the MIME line breaks taken out.
    assertEquals(Base64.getEncoder().encodeToString(("\0user\0" + password).getBytes(StandardCharsets.UTF_8)),
        f.formatCredential("user", password, ""));
  }
}
