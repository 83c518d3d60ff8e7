/*
 * A callback receiving each row in turn; it may reject a row with SqlException.
 */
package GarviTia;

/**
 * Takes the rows (items) a producer hands on, one at a time.
 */
public interface RowSink {
  void addEntry(MimeEntry row) throws SqlException;
}
