/*
 * Buffers single bytes into a fixed block, feeds each full block to a raw Deflater and forwards
 * whatever compressed bytes it produces to the sink. finish flushes the partial block, ends the
 * stream and frees the Deflater, so no write may follow it.
 */
package GarviTia;

import java.util.zip.Deflater;

/**
 * Compresses the bytes written to it and hands the output to a ByteSink3's onData. Its callers
 * do not name the codec; this is raw deflate (RFC 1951) through java.util.zip.Deflater, the
 * standard codec of that shape. Input is gathered in blocks of blockSize bytes, output is handed
 * on in pieces of at most bufferSize bytes.
 */
class StreamEncoder {
  private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
  private final ByteSink3 sink;
  private final byte[] block;
  private final byte[] output;
  private int count;

  /** The first argument, settings of the codec, is not used: its caller passes null. */
  StreamEncoder(Object settings, int bufferSize, ByteSink3 sink, int blockSize) {
    this.sink = sink;
    this.block = new byte[blockSize];
    this.output = new byte[bufferSize];
  }

  public void write(int b) {
    block[count++] = (byte) b;
    if (count == block.length) {
      deflater.setInput(block, 0, count);
      count = 0;
      // The block array goes to the Deflater without a copy, so it is drained until all of that
      // input is consumed, before the next write can overwrite the block.
      while (!deflater.needsInput()) {
        drain();
      }
    }
  }

  public void finish() {
    deflater.setInput(block, 0, count);
    count = 0;
    // An empty last block is fine: finish still emits the end of the deflate stream.
    deflater.finish();
    while (!deflater.finished()) {
      drain();
    }
    deflater.end();
  }

  private void drain() {
    int n = deflater.deflate(output);
    if (n > 0) {
      // The same output array is passed on every call, so the sink must use or copy the bytes
      // before it returns.
      sink.onData(output, 0, n);
    }
  }
}
