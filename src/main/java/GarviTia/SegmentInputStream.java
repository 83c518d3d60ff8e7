/*
 * Wraps an input stream to read a window of it: on the first read it skips offset bytes, then
 * returns at most length bytes before reporting end of stream. skipOffset brings offset down to
 * zero and remaining counts what is left of the window. read() goes through the array read, so
 * both forms keep the same count.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;

/**
 * The length bytes of a stream that start offset bytes after its current position. The offset
 * is skipped at the first read. Closing closes the inner stream only when asked to.
 */
public class SegmentInputStream extends InputStream {
  private final InputStream in;
  private long offset;
  private long remaining;
  private final boolean closeInner;

  public SegmentInputStream(InputStream in, long offset, long length, boolean closeInner) {
    this.in = in;
    this.offset = offset;
    this.remaining = length;
    this.closeInner = closeInner;
  }

  private boolean skipOffset() throws IOException {
    // skip may return 0 before the end of the stream; reading one byte then either moves forward
    // or shows that the stream ended inside the offset, and in that case read returns -1.
    while (offset > 0) {
      long n = in.skip(offset);
      if (n <= 0) {
        if (in.read() < 0) return false;
        n = 1;
      }
      // Once offset is zero later calls skip nothing: with offset 10 and length 5, the first read
      // discards 10 bytes and every read together returns at most 5.
      offset -= n;
    }
    return true;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    // A new one-byte array on each call; the mask returns the byte as 0 to 255 so it is not
    // confused with -1.
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (remaining <= 0 || !skipOffset()) return -1;
    // The minimum is at most len, so the cast to int cannot overflow even when remaining is larger
    // than an int.
    int n = in.read(b, off, (int) Math.min(len, remaining));
    // Only a positive count is subtracted; -1 from the inner stream is passed on unchanged.
    if (n > 0) remaining -= n;
    return n;
  }

  @Override
  public void close() throws IOException {
    if (closeInner) in.close();
  }
}
