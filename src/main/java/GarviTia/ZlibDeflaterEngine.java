/*
 * Wraps a java.util.zip.Deflater behind the DeflaterEngine calls: input, finishing and plain
 * deflate pass straight through, while flush only sets a flag that makes later deflate calls
 * sync-flush until one of them returns less than the buffer it was given.
 */
package GarviTia;

import java.util.zip.Deflater;

/**
 * Raw deflate (RFC 1951) through java.util.zip.Deflater; ZlibCompressor adds the zlib header and
 * trailer. A flush completes a sync flush (SYNC_FLUSH), so that a reader can inflate everything
 * given so far.
 */
class ZlibDeflaterEngine extends DeflaterEngine {
  private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
  /**
   * True from flush() until the sync flush has drained; isFlushed reports the opposite.
   */
  private boolean flushing;

  /** The deflater reads data in place, so it must be consumed before data changes. */
  @Override
  public void setInput(byte[] data, int offset, int length) {
    deflater.setInput(data, offset, length);
  }

  @Override
  public boolean needsInput() {
    return deflater.needsInput();
  }

  @Override
  public void finish() {
    deflater.finish();
  }

  @Override
  public boolean isFinished() {
    return deflater.finished();
  }

  /** During a flush, the flush is complete once a call leaves room in the buffer. */
  @Override
  public int deflate(byte[] buffer, int offset, int length) {
    if (!flushing) {
      return deflater.deflate(buffer, offset, length);
    }
    int count = deflater.deflate(buffer, offset, length, Deflater.SYNC_FLUSH);
    // A full buffer means flush output may still be pending: with length 4096, a count of 4096
    // keeps flushing and a count of 1200 ends it.
    if (count < length) {
      flushing = false;
    }
    return count;
  }

  @Override
  public void flush() {
    flushing = true;
  }

  @Override
  public boolean isFlushed() {
    return !flushing;
  }

  @Override
  public int flushOutput(byte[] buffer, int offset, int length) {
    return deflater.deflate(buffer, offset, length, Deflater.SYNC_FLUSH);
  }
}
