/*
 * Keeps a source beside the usual message and cause. getSource returns it as given, null included.
 */
package GarviTia;

/**
 * Checked exception of the engine: the source names the component (or error code) that failed.
 */
public class SqlException extends Exception {
  private final String source;

  public SqlException(String source, String message) {
    super(message);
    this.source = source;
  }

  public SqlException(String source, String message, Throwable cause) {
    super(message, cause);
    this.source = source;
  }

  public String getSource() {
    return source;
  }
}
