/*
 * Lets a parser read ahead and unread up to 8192 bytes, optionally through a filter that rewrites
 * line endings first.
 */
package GarviTia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that takes back up to 8192 bytes read from it; made to normalise, it also turns
 * each bare LF into CRLF.
 */
public class PushbackStream extends PushbackInputStream {
  public PushbackStream(InputStream in) {
    this(in, false);
  }

  public PushbackStream(InputStream in, boolean normalizeCrlf) {
    // The filter sits below the pushback buffer, so bytes that are unread are already normalised.
    super(normalizeCrlf ? new CrlfStream(in) : in, 8192);
  }

  private static class CrlfStream extends FilterInputStream {
    private int last = -1;
    private boolean pendingLf;

    CrlfStream(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      int b = pendingLf ? '\n' : in.read();
      // An LF gets a CR first unless one came just before: "a\nb" reads as "a\r\nb", while "\r\n"
      // passes unchanged.
      pendingLf = !pendingLf && b == '\n' && last != '\r';
      return last = pendingLf ? '\r' : b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      int n = 0;
      for (int b; n < length && (b = read()) >= 0; n++) buffer[offset + n] = (byte) b;
      // Returns -1 only when nothing was read; a length of 0 returns 0.
      return n == 0 && length > 0 ? -1 : n;
    }
  }
}
