/*
 * Carries a decode failure as an AmqpException with a code and message, or wraps a cause. convert
 * picks the message to report for any throwable by stepping past exceptions that only carry
 * another.
 */
package GarviTia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.ExecutionException;

/**
 * A failure to decode data (code and message), or an exception passed on unchanged in meaning.
 */
public class DecodeException extends AmqpException {
  public DecodeException(int code, String message) {
    super(code, message);
  }

  public DecodeException(Throwable cause) {
    super(cause);
  }

  /**
   * The message a caller should see for x: wrappers that only carry another exception
   * (reflection and executor wrappers, or any exception without a message of its own) are
   * unwrapped down to the first cause with a message of its own.
   */
  public static String convert(Throwable x) {
    Throwable t = x;
    // Example: an InvocationTargetException around an ExecutionException around an IOException
    // with its own message yields describe of the IOException; the cause != t test ends the walk
    // at an exception that is its own cause.
    while (t != null && t.getCause() != null && t.getCause() != t
        && (t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
            || t instanceof ExecutionException || t.getMessage() == null
            || t.getMessage().equals(t.getCause().toString()))) {
      t = t.getCause();
    }
    return describe(t);
  }
}
