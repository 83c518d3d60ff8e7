/*
 * Carries a checked cause as an unchecked AmqpException subtype.
 */
package GarviTia;

/**
 * Unchecked wrapper for a checked failure inside a codec or digest.
 */
public class CodecException extends AmqpException {
  public CodecException(Throwable cause) {
    super(cause);
  }
}
