/*
 * Counts the bytes that pass through and maps the count onto a percentage band, calling
 * MimeMessage.notifyProgress under the shared lock each time the whole-number percentage changes.
 */
package GarviTia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and tells the message how far it has got: after each read, the share
 * of total read so far, scaled into the range fromPercent..toPercent, is raised as a progress
 * event (under the lock) whenever it changes.
 */
public class ProgressInputStream extends FilterInputStream {
  private final long total;
  private final int fromPercent;
  private final int toPercent;
  private final MimeMessage message;
  private final Object lock;
  private long count;
  /**
   * Starts at -1 so that the first read reports, even a read at the end of input.
   */
  private int reported = -1;

  public ProgressInputStream(InputStream in, long total, int fromPercent, int toPercent,
      MimeMessage message, Object lock) {
    super(in);
    this.total = total;
    this.fromPercent = fromPercent;
    this.toPercent = toPercent;
    this.message = message;
    this.lock = lock;
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    advance(b < 0 ? 0 : 1);
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    advance(Math.max(n, 0));
    return n;
  }

  private void advance(int n) {
    count += n;
    // With a total of 0 or less, bytes are still counted but no event is raised.
    if (total <= 0) return;
    // Capped at total, so the value stays within fromPercent..toPercent: a band of 10 to 50 with
    // 100 of 200 bytes read gives 10 + 40*100/200 = 30.
    int percent = fromPercent + (int) ((toPercent - fromPercent) * Math.min(count, total) / total);
    if (percent != reported) {
      reported = percent;
      synchronized (lock) {
        message.notifyProgress(percent);
      }
    }
  }
}
