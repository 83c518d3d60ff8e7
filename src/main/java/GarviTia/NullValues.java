/*
 * Marks an explicit NULL in staged rows with a sentinel object. toValue wraps a null in mode 1,
 * and unwrap turns the sentinel back into null for readers.
 */
package GarviTia;

/**
 * Staged rows tell an explicit SQL NULL from a value that was never given: in mode 1 a null value
 * is stored as EXPLICIT_NULL, in mode 0 it stays null (no value). Readers of staged rows see
 * EXPLICIT_NULL as null.
 */
public class NullValues {
  /**
   * A single shared object that is compared by identity; its toString only makes it readable in
   * output.
   */
  public static final Object EXPLICIT_NULL = new Object() {
    @Override
    public String toString() {
      return "EXPLICIT_NULL";
    }
  };

  public static Object toValue(Object value, int mode) {
    // For example, toValue(null, 1) gives EXPLICIT_NULL, toValue(null, 0) gives null, and a
    // non-null value comes back unchanged in either mode.
    return value == null && mode == 1 ? EXPLICIT_NULL : value;
  }

  /**
   * The null mode of the connection's staged rows; an ODBC source has no option of its own for
   * it, so the caller's mode holds.
   */
  public static int resolveMode(ConnectionContext2 context, int mode) {
    // Returns the caller's mode unchanged; the context is not consulted.
    return mode;
  }

  /** A staged value as the data it stands for: EXPLICIT_NULL is null. */
  static Object unwrap(Object value) {
    // Returns the value unchanged unless it is the sentinel.
    return value == EXPLICIT_NULL ? null : value;
  }
}
