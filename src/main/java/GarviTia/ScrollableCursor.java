/*
 * Holds the START constant for the absolute cursor position before the first row; the private
 * constructor prevents instances.
 */
package GarviTia;

/** Positions of IResultSet.absolute. */
public final class ScrollableCursor {
  /** Before the first row. */
  public static final int START = -1;

  private ScrollableCursor() {
  }
}
