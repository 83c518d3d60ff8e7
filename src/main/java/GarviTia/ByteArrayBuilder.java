package GarviTia;

import java.util.Arrays;

/**
 * A growable byte array.
 */
public class ByteArrayBuilder {
  private byte[] data;
  private int count;

  public ByteArrayBuilder(byte[] bytes) {
    data = bytes.clone();
    count = bytes.length;
  }

  public int size() {
    return count;
  }

  /** count bytes from start. */
  public byte[] getBytes(int start, int count) {
    return Arrays.copyOfRange(data, start, start + count);
  }

  /** Removes count bytes from start; the bytes after them move down. */
  public void remove(int start, int count) {
    System.arraycopy(data, start + count, data, start, this.count - start - count);
    this.count -= count;
  }
}
