/*
 * Accumulates an Adler-32 over the bytes passed to update and returns the checksum big-endian.
 */
package GarviTia;

import java.util.zip.Adler32;

/**
 * The Adler-32 checksum (RFC 1950) that ends a zlib stream.
 */
class ChecksumState {
  private final Adler32 adler = new Adler32();

  public void update(byte[] data, int offset, int length) {
    adler.update(data, offset, length);
  }

  /** The checksum as 4 bytes, most significant first. */
  public byte[] getBytes() {
    long v = adler.getValue();
    // The shifts keep the low 32 bits of the long, so a checksum of 0x11E60398 yields the bytes 11
    // E6 03 98.
    return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
  }
}
