/*
 * Pulls bytes one at a time through an 8192-byte buffer, so readLine and scanTo advance one shared
 * cursor. Both find their pattern with a window the pattern's length, compared after every byte.
 * Set the mode with setMarkerMode before calling scanTo, and read isFound after it.
 */
package GarviTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a MIME message forward, counting the bytes it consumes (getPosition) apart from the
 * bytes it has taken from the stream into its buffer (getBytesRead). A "line" ends at the given
 * line end; for a MIME message that is a blank line, so readLine gives a whole header block.
 * Read errors are thrown as AmqpException.
 */
public class LineReader {
  private final InputStream in;
  private final byte[] lineEnd;
  private final byte[] buffer = new byte[8192];
  /**
   * Unread bytes run from buffer[next] up to limit; next equal to limit means the buffer must be
   * refilled.
   */
  private int next;
  private int limit;
  private long position;
  private long bytesRead;
  private boolean markerMode;
  private boolean found;

  public LineReader(InputStream in, byte[] lineEnd) {
    this.in = in;
    this.lineEnd = lineEnd;
  }

  private boolean fill() {
    if (next < limit) return true;
    try {
      // read returns -1 at end of input. Clamping it to 0 keeps limit and bytesRead from going
      // down, and a read of zero bytes also counts as the end.
      limit = Math.max(in.read(buffer, 0, buffer.length), 0);
    } catch (IOException x) {
      throw new AmqpException(x);
    }
    next = 0;
    bytesRead += limit;
    return limit > 0;
  }

  private int read() {
    if (!fill()) return -1;
    position++;
    return buffer[next++] & 0xff;
  }

  /** The bytes up to the next line end, which is consumed too; at the end of input, the rest. */
  public byte[] readLine() {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    byte[] window = new byte[lineEnd.length];
    int b;
    while ((b = read()) >= 0) {
      line.write(b);
      // The size check stops a match against the window's initial zero bytes before enough bytes
      // have come in. With a line end of CR LF CR LF, the input "a" CR LF CR LF returns the single
      // byte "a" after five reads.
      if (slide(window, b, lineEnd) && line.size() >= lineEnd.length) {
        return Arrays.copyOf(line.toByteArray(), line.size() - lineEnd.length);
      }
    }
    return line.toByteArray();
  }

  /** Shifts b into the window of the last bytes read; whether the window now holds the pattern. */
  private static boolean slide(byte[] window, int b, byte[] pattern) {
    System.arraycopy(window, 1, window, 0, window.length - 1);
    window[window.length - 1] = (byte) b;
    return Arrays.equals(window, pattern);
  }

  /**
   * In marker mode, reads on to just past the next occurrence of the marker; isFound tells
   * whether it was met before the end of input. In line mode, skips only the spaces and tabs
   * that pad a boundary line, leaving its line end unread.
   */
  public void scanTo(byte[] marker) {
    if (markerMode) {
      byte[] window = new byte[marker.length];
      int seen = 0;
      int b;
      // found is cleared first. If the input ends before the marker, all of it has been consumed
      // and found stays false.
      found = false;
      while ((b = read()) >= 0) {
        seen++;
        if (slide(window, b, marker) && seen >= marker.length) {
          found = true;
          return;
        }
      }
    } else {
      while (fill() && (buffer[next] == ' ' || buffer[next] == '\t')) read();
    }
  }

  public void setMarkerMode(boolean markerMode) {
    this.markerMode = markerMode;
  }

  public boolean isFound() {
    return found;
  }

  /**
   * Header lines come back as bytes, which the caller decodes with its codec, so the reader
   * keeps nothing of it.
   */
  public void setCodec(HeaderLineCodec codec) {
  }

  public long getPosition() {
    return position;
  }

  public long getBytesRead() {
    return bytesRead;
  }
}
