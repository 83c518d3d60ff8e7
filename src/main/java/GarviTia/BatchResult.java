/*
 * Holds the outcome of one batch entry: its error and its affected-row count.
 */
package GarviTia;

/**
 * The outcome of one batch entry: its affected rows, and its error when it failed.
 */
public class BatchResult {
  /**
   * Stays 0 until setAffectedRows is called, because the constructor sets only the error.
   */
  private int affectedRows;
  private Exception error;

  public BatchResult(Exception error) {
    this.error = error;
  }

  public int getAffectedRows() {
    return affectedRows;
  }

  public void setAffectedRows(int affectedRows) {
    this.affectedRows = affectedRows;
  }

  public Exception getError() {
    return error;
  }

  public void setError(Exception error) {
    this.error = error;
  }
}
