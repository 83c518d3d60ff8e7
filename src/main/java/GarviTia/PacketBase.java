/*
 * Decodes and encodes single BER elements, keeping partial input in private counters between calls
 * so bytes can arrive in pieces. decode first assembles the identifier and length octets, then
 * copies the value into data. Only when the value is complete does it run the decodeContent chain
 * that subclasses hook into. encode goes through serialize to PacketBuffer.writeElement.
 */
package GarviTia;

/**
 * One BER element (ITU-T X.690): an identifier octet, a definite length and the value. Decoding
 * may be fed in pieces: decode takes what the buffer holds from the offset on and returns where
 * it stopped; a later call with the next bytes goes on. Once the value is whole it is kept in
 * data, decodeContent interprets it and decoded is set. Encoding writes tag, length and data.
 * A subclass overrides one name of each step and the others hand on down one chain:
 * encode → serialize (writes the element); decodeContent() → parse(data, 0) → parseTrailer →
 * decodeContent(data, pos), which reads nothing. Without a subclass it holds any element as read.
 * BaseCodec and ChoiceBase are other names of this class.
 */
public class PacketBase {
  /**
   * The identifier octet as read, 0 to 255.
   */
  int tag;
  /** The tag that TwoStageCodec wraps its stages in. */
  int packetType;
  /** The length of the value; contentLength is the same, headerLength that of tag and length. */
  int length;
  int contentLength;
  int headerLength;
  /**
   * Starts empty, so a new element encodes with a zero-length value.
   */
  byte[] data = new byte[0];
  /**
   * Once set, decode consumes no further bytes.
   */
  boolean decoded;

  /**
   * Room for the identifier, the first length octet and up to four more length octets, the most
   * decode accepts.
   */
  private final byte[] header = new byte[6];
  /**
   * headerRead counts the header octets so far and valueRead the value octets so far; both survive
   * between decode calls so decoding can resume.
   */
  private int headerRead;
  private int valueRead;

  public void encode(PacketBuffer buffer) throws DecodeException {
    serialize(buffer);
  }

  public void serialize(PacketBuffer buffer) {
    buffer.writeElement(tag, data);
  }

  /** The element as encode writes it. */
  public byte[] getEncoded() {
    PacketBuffer buffer = new PacketBuffer();
    // getEncoded declares no DecodeException although encode may throw one, so it is an unchecked
    // exception.
    encode(buffer);
    return buffer.toByteArray();
  }

  protected int decode(byte[] buf, int pos) {
    // A finished element consumes nothing, and the caller's pos comes back unchanged.
    if (decoded) return pos;
    // Reads header octets one at a time, so a header split across calls resumes where it stopped.
    while (headerLength == 0 && pos < buf.length) {
      header[headerRead++] = buf[pos++];
      if (headerRead < 2) continue;
      int first = header[1] & 0xFF;
      // The short form below 0x80 is the length itself; the long form gives the count of length
      // octets in its low seven bits.
      int count = first < 0x80 ? 0 : first & 0x7F;
      // A lone 0x80 (indefinite form) and more than four length octets are refused, which also
      // keeps header from overflowing.
      if (first == 0x80 || count > 4) throw new DecodeException(446, "Error decoding: indefinite or oversized length.");
      // Example: for 30 82 01 00 the count is 2, so the header is complete after four octets and
      // headerLength becomes 4.
      if (headerRead == 2 + count) {
        tag = header[0] & 0xFF;
        length = count == 0 ? first : StringUtils2.bytesToInt(header, 2, count);
        contentLength = length;
        headerLength = headerRead;
        data = new byte[length];
      }
    }
    // The header is still incomplete and all input was consumed, so pos equals buf.length.
    if (headerLength == 0) return pos;
    // Copies no more than the value still needs, so the bytes of a following element stay in buf
    // and the returned pos points at them.
    int n = Math.min(length - valueRead, buf.length - pos);
    System.arraycopy(buf, pos, data, valueRead, n);
    valueRead += n;
    // A zero-length value completes at once and still runs decodeContent.
    if (valueRead == length) {
      decodeContent();
      decoded = true;
    }
    return pos + n;
  }

  protected void decodeContent() {
    parse(data, 0);
  }

  protected int parse(byte[] buf, int pos) {
    return parseTrailer(buf, pos);
  }

  protected int parseTrailer(byte[] buf, int pos) {
    return decodeContent(buf, pos);
  }

  /**
   * End of the chain: reads nothing and returns pos, so a plain PacketBase keeps data as read.
   */
  protected int decodeContent(byte[] buf, int pos) {
    return pos;
  }
}
