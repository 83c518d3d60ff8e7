/*
 * Argument checks throw IllegalArgumentException with the caller's message, and state checks throw
 * IllegalStateException with a fixed message.
 */
package GarviTia;

/**
 * Assertions on arguments and internal state; a failed one is a programming error.
 */
public class Check {
  public static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  public static void verify(boolean condition) {
    if (!condition) throw new IllegalStateException("Internal check failed.");
  }

  /**
   * Delegates to verify, so a false condition throws IllegalStateException, not
   * IllegalArgumentException.
   */
  public static void isTrue(boolean condition) {
    verify(condition);
  }
}
