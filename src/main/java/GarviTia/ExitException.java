/*
 * SqlException subtype with a source and message, for leaving a section's children early.
 */
package GarviTia;

/**
 * Ends the children of a script section without an error.
 */
public class ExitException extends SqlException {
  public ExitException(String source, String message) {
    super(source, message);
  }
}
