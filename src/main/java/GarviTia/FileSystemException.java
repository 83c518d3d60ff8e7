/*
 * Adds no fields of its own and passes the source and message unchanged to SqlException.
 */
package GarviTia;

/**
 * A failure reported by a file, function or table walk; an SqlException with the same fields.
 */
public class FileSystemException extends SqlException {
  public FileSystemException(String source, String message) {
    super(source, message);
  }
}
