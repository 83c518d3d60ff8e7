/*
 * Keeps bytes in an array that may be longer than count, the number of bytes actually held.
 * Appends grow it by at least doubling. Reads copy out the held range, except getBuffer, which may
 * hand out the array itself. Many methods are aliases: size and length, getRange and getBytes,
 * slice and copyRange, tail and copyFrom, the appendAll, append and put forms, and clear and
 * reset.
 */
package GarviTia;

import java.util.Arrays;

/**
 * A growable byte array. append takes a start and an end index.
 */
public class ByteArrayBuilder {
  private byte[] buffer = new byte[0];
  private int count;

  public ByteArrayBuilder() {
  }

  public ByteArrayBuilder(byte[] bytes) {
    appendAll(bytes);
  }

  /** Holds data[start] up to, not including, data[end]. */
  public ByteArrayBuilder(byte[] data, int start, int end) {
    append(data, start, end);
  }

  public int length() {
    return count;
  }

  public int size() {
    return count;
  }

  /** count bytes from start. */
  public byte[] getBytes(int start, int count) {
    // Indexes are not checked against count, so a range past count gives stale or zero bytes from
    // the spare capacity.
    return Arrays.copyOfRange(buffer, start, start + count);
  }

  /** count bytes from start. */
  public byte[] getRange(int start, int count) {
    return getBytes(start, count);
  }

  /** Removes count bytes from start; the bytes after them move down. */
  public void remove(int start, int count) {
    // The bytes after the removed range move down over it. For example, with 10 held, remove(2, 3)
    // moves bytes 5 to 9 to positions 2 to 6 and leaves count at 7.
    System.arraycopy(buffer, start + count, buffer, start, this.count - start - count);
    this.count -= count;
  }

  /** Empties the builder; a fresh array is taken, so an array getBuffer gave out stays intact. */
  public void reset() {
    buffer = new byte[0];
    count = 0;
  }

  /** Appends data[start] up to, not including, data[end]. */
  public void append(byte[] data, int start, int end) {
    int n = end - start;
    if (count + n > buffer.length) {
      // Grows to whichever is larger: the size needed, or twice the current capacity. From an
      // empty builder, appending 5 bytes gives capacity 5, and then appending 1 byte gives
      // capacity 10.
      buffer = Arrays.copyOf(buffer, Math.max(count + n, buffer.length * 2));
    }
    System.arraycopy(data, start, buffer, count, n);
    count += n;
  }

  public void append(byte b) {
    append(new byte[] {b}, 0, 1);
  }

  /** Appends the UTF-8 bytes of the text. */
  public void append(String text) {
    appendAll(StringUtils2.toBytes(text));
  }

  /** Replaces the content with the bytes. */
  public void setBytes(byte[] data) {
    reset();
    appendAll(data);
  }

  /** The bytes from start to the end. */
  public byte[] tail(int start) {
    return copyFrom(start);
  }

  public void appendAll(byte[] data) {
    append(data, 0, data.length);
  }

  public void append(byte[] data) {
    appendAll(data);
  }

  public void put(byte[] data) {
    appendAll(data);
  }

  /** Appends length bytes of data from offset on. */
  public void put(byte[] data, int offset, int length) {
    append(data, offset, offset + length);
  }

  /** Where the pattern first starts at or after from; -1 when it does not occur. */
  public int indexOf(byte[] pattern, int from) {
    // Only held bytes are searched. A pattern longer than the remaining bytes gives -1.
    for (int i = from; i + pattern.length <= count; i++) {
      if (Arrays.equals(buffer, i, i + pattern.length, pattern, 0, pattern.length)) return i;
    }
    return -1;
  }

  public int indexOf(byte[] pattern) {
    return indexOf(pattern, 0);
  }

  /** The bytes from start up to, not including, end. */
  public byte[] copyRange(int start, int end) {
    return Arrays.copyOfRange(buffer, start, end);
  }

  public byte[] slice(int start, int end) {
    return copyRange(start, end);
  }

  /** The bytes as UTF-8 text. */
  public String toText() {
    return StringUtil.bytesToString(toByteArray());
  }

  @Override
  public String toString() {
    return toText();
  }

  public static boolean startsWith(byte[] data, byte[] prefix) {
    return data.length >= prefix.length
        && Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
  }

  public void clear() {
    reset();
  }

  /** The held array, cut to the bytes held, without a copy when it already fits. */
  public byte[] getBuffer() {
    // When the array is longer than count, it is shrunk to count and kept as the buffer. The
    // returned array is the buffer itself, not a copy.
    if (buffer.length != count) {
      buffer = Arrays.copyOf(buffer, count);
    }
    return buffer;
  }

  public byte[] toByteArray() {
    // Unlike getBuffer, this always returns a new array.
    return Arrays.copyOf(buffer, count);
  }

  /** Equal lengths and contents; two nulls are equal. */
  public static boolean bytesEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  /** The bytes from start to the end. */
  public byte[] copyFrom(int start) {
    return Arrays.copyOfRange(buffer, start, count);
  }
}
