/*
 * Accumulates encoded elements in memory. Callers write elements or raw bytes, may wrap everything
 * in one outer element, and read the result with toByteArray.
 */
package GarviTia;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER (ITU-T X.690) output: whole elements, raw bytes, or all of it wrapped in one
 * element. ByteSink is another name of this class.
 */
public class PacketBuffer {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void writeBytes(byte[] bytes) {
    out.writeBytes(bytes);
  }

  /** Wraps everything written so far in one element of the given tag (0x30 for a SEQUENCE). */
  public void wrapInElement(int tag) {
    // Example: after five bytes are written, wrapInElement(0x30) leaves 30 05 followed by those
    // five bytes.
    byte[] value = out.toByteArray();
    out.reset();
    writeElement(tag, value);
  }

  /**
   * An OBJECT IDENTIFIER of dotted text: the first two arcs as 40 * first + second, then each
   * arc in base 128, high bit set on all but its last byte.
   */
  public void writeObjectIdentifier(String oid, int tag) {
    String[] arcs = oid.split("\\.");
    ByteArrayOutputStream value = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++) {
      // Example: "1.2.840" gives 40 * 1 + 2 = 42 as one byte, then 840 as 0x86 0x48, since 840 = 6
      // * 128 + 72.
      long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
      // shift starts at the largest multiple of 7 not above the index of the arc's top bit; arc |
      // 1 makes an arc of 0 come out as one byte.
      for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7)
        value.write((int) (arc >>> shift) & 0x7F | 0x80);
      value.write((int) arc & 0x7F);
    }
    writeElement(tag, value.toByteArray());
  }

  /** Tag, length (short form below 128, else 0x80 + the count of big-endian length bytes), value. */
  void writeElement(int tag, byte[] value) {
    out.write(tag);
    // Example: a 300-byte value needs 9 bits for its length, so count is 2 and the header is tag,
    // 0x82, 0x01, 0x2C.
    int count = value.length < 0x80 ? 0 : (32 - Integer.numberOfLeadingZeros(value.length) + 7) / 8;
    out.write(count == 0 ? value.length : 0x80 | count);
    // ByteArrayOutputStream.write keeps only the low byte, so shifting alone selects each length
    // octet.
    for (int i = count - 1; i >= 0; i--) out.write(value.length >>> (8 * i));
    out.writeBytes(value);
  }

  public byte[] toByteArray() {
    // Returns a copy, which later writes don't change.
    return out.toByteArray();
  }
}
