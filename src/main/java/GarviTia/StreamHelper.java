/*
 * Keeps the stream-mode operations of an SmimeProcessor as methods that never do the work: open
 * and close return at once, and every cryptographic operation throws an AmqpException. The
 * processor is held only to name it in that error.
 */
package GarviTia;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Stand-in for the stream mode of SmimeProcessor, taken only when the component is not in
 * direct mode. Components here always run in direct mode (AmqpConstants.isDirectMode), so no
 * action comes here: opening and closing do nothing and each action refuses.
 */
public class StreamHelper {
  private final SmimeProcessor processor;

  public StreamHelper(SmimeProcessor processor) {
    this.processor = processor;
  }

  public void open() {
  }

  public void close() {
  }

  /**
   * The message uses the runtime simple class name, so a subclass of SmimeProcessor is reported
   * under its own name.
   */
  private void refuse() {
    throw new AmqpException(10220, processor.getClass().getSimpleName() + " runs in direct mode only.");
  }

  public void encrypt(InputStream in, OutputStream out, Vector<MimeHeader> inputHeaders, Vector<MimeHeader> outputHeaders) {
    refuse();
  }

  public void sign(InputStream in, OutputStream out, Vector<MimeHeader> inputHeaders, Vector<MimeHeader> outputHeaders) {
    refuse();
  }

  public void signAndEncrypt(InputStream in, OutputStream out, Vector<MimeHeader> inputHeaders, Vector<MimeHeader> outputHeaders) {
    refuse();
  }

  public void decrypt(InputStream in, OutputStream out, Vector<MimeHeader> inputHeaders, Vector<MimeHeader> outputHeaders) {
    refuse();
  }

  public void verify(InputStream in, OutputStream out, Vector<MimeHeader> inputHeaders, Vector<MimeHeader> outputHeaders) {
    refuse();
  }

  public void unwrap(InputStream in, OutputStream out, Vector<MimeHeader> inputHeaders, Vector<MimeHeader> outputHeaders) {
    refuse();
  }
}
