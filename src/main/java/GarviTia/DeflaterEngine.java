/*
 * Holds the state shared by compression engines: callers queue bytes with setInput, the engine
 * pulls them one at a time with readByte, and finish moves state to 1. The calls that return
 * output into a buffer throw UnsupportedOperationException unless a subclass overrides them.
 */
package GarviTia;

/**
 * Base of the compression engines. It keeps the state (0 new, 3 running, 1 finish asked,
 * 2 finished), the queued input and the count of bytes produced. An engine that gives its output
 * to a listener (EncodingStream) needs no more; the calls that return output into a caller's
 * buffer are ZlibDeflaterEngine's.
 */
class DeflaterEngine {
  protected int state;
  protected InputBuffer input;
  protected long totalBytes;

  /**
   * Clears the state and the byte count, but leaves any queued input in place.
   */
  public void reset() {
    state = 0;
    totalBytes = 0;
  }

  public boolean isFinished() {
    return state == 2;
  }

  /** Queues input; the engine holds its own copy. */
  public void setInput(byte[] data, int offset, int length) {
    input.write(data, offset, length);
  }

  public boolean needsInput() {
    return input.getSize() == 0;
  }

  /** The next queued input byte (0 to 255), or -1 when none is queued. */
  public int readByte() {
    // Masking with 0xFF turns a signed byte such as 0xFF (-1 as a Java byte) into 255, so a real
    // byte can never be mistaken for the -1 meaning "none queued".
    return needsInput() ? -1 : input.read(1)[0] & 0xFF;
  }

  /** Asks the engine to finish; the next encode completes the output. */
  public void finish() {
    // Only sets state 1; isFinished stays false until other code moves state to 2.
    state = 1;
  }

  public int deflate(byte[] buffer, int offset, int length) {
    throw new UnsupportedOperationException("deflate");
  }

  public void flush() {
    throw new UnsupportedOperationException("flush");
  }

  public boolean isFlushed() {
    throw new UnsupportedOperationException("isFlushed");
  }

  public int flushOutput(byte[] buffer, int offset, int length) {
    throw new UnsupportedOperationException("flushOutput");
  }
}
