/*
 * Gives each MIME component its own line-ending arrays and header codec, created per object rather
 * than shared, and passes the monitor straight on to AmqpConstants.
 */
package GarviTia;

/**
 * Base of the MIME message component; see AmqpConstants. It adds the line bytes a MIME message
 * reads and writes: crlf ends a line, lineEnd (a blank line) ends a header block, and lineFolder
 * folds, unfolds and decodes header lines.
 */
public class ComponentBase extends AmqpConstants {
  protected byte[] crlf = {'\r', '\n'};
  protected byte[] lineEnd = {'\r', '\n', '\r', '\n'};
  protected HeaderLineCodec lineFolder = new HeaderLineCodec();

  public ComponentBase(Object monitor) {
    super(monitor);
  }
}
