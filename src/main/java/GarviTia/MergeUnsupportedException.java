/*
 * A SqlException with an empty first argument and the given message as the second.
 */
package GarviTia;

/**
 * Thrown where a destination or subquery does not support the operation asked for.
 */
public class MergeUnsupportedException extends SqlException {
  public MergeUnsupportedException(String message) {
    super("", message);
  }
}
