/*
 * Runtime exception that carries an integer code beside its message, plus static helpers that turn
 * any throwable into display text.
 */
package GarviTia;

/**
 * Unchecked exception that carries a numeric error code (0 when none is given).
 */
public class AmqpException extends RuntimeException {
  private final int code;

  public AmqpException(String message) {
    this(0, message);
  }

  public AmqpException(int code, String message) {
    super(message);
    this.code = code;
  }

  public AmqpException(Throwable cause) {
    // Wrapping keeps the code of an inner AmqpException, so a cause with code 202 gives a wrapper
    // with 202; any other cause gives 0.
    this(cause, cause instanceof AmqpException ? ((AmqpException) cause).code : 0, describe(cause));
  }

  public AmqpException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * The message of the throwable, or its toString() when it has no message.
   */
  public static String describe(Throwable t) {
    return StringUtils2.getMessage(t);
  }

  public static String describe(Throwable t, boolean withType) {
    return formatDetailed(t, withType);
  }

  public static String getDescription(Throwable t) {
    return describe(t);
  }

  public static String format(Throwable t) {
    return describe(t);
  }

  /**
   * The message led by the class name when withType is set, e.g. "java.io.IOException: closed".
   */
  public static String formatDetailed(Throwable t, boolean withType) {
    String msg = describe(t);
    // The class name is added only when the text does not already contain it.
    // IOException("closed") gives "java.io.IOException: closed", while one without a message,
    // whose text is already its toString, is returned unchanged.
    if (!withType || t == null || msg.equals(t.toString())) return msg;
    return t.getClass().getName() + ": " + msg;
  }
}
