/*
 * One instance either writes or reads. Built without data, it writes into its own buffer, which
 * toByteArray reads out; built with an array, it reads from that array, advancing pos past each
 * integer.
 */
package GarviTia;

import java.io.ByteArrayOutputStream;

/**
 * Writes or reads QUIC variable-length integers (RFC 9000 §16): the two high bits of the first
 * byte give the length (1, 2, 4 or 8 bytes), the rest is the value, big-endian.
 */
class FrameWriter {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private byte[] data;
  private int pos;

  FrameWriter() {
  }

  /** Reads from data. */
  FrameWriter(byte[] data) {
    this.data = data;
  }

  /** Writes value in the shortest form; values outside 0 to 2^62-1 have none. */
  public void writeVarInt(long value) {
    if (value < 0 || value > 0x3FFFFFFFFFFFFFFFL) {
      throw new IllegalArgumentException("Value out of the varint range: " + value);
    }
    int bytes = value < 0x40 ? 1 : value < 0x4000 ? 2 : value < 0x40000000L ? 4 : 8;
    // The length code is log2 of the byte count, placed in the top two bits. Example: 300 needs 2
    // bytes and takes prefix 0x4000, so it is written as 0x41 0x2C.
    long prefix = (long) Integer.numberOfTrailingZeros(bytes) << (8 * bytes - 2);
    for (int i = bytes - 1; i >= 0; i--) {
      out.write((int) ((value | prefix) >>> (8 * i)));
    }
  }

  public long readVarInt() {
    int first = data[pos++] & 0xFF;
    // Example: 0x41 gives 2 bytes, value 0x01, then (1 << 8) | 0x2C = 300.
    int bytes = 1 << (first >> 6);
    long value = first & 0x3F;
    for (int i = 1; i < bytes; i++) {
      value = (value << 8) | (data[pos++] & 0xFF);
    }
    return value;
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }
}
