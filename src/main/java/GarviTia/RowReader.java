/*
 * Lets a caller look up a column index once by name, then read it per row.
 */
package GarviTia;

/**
 * A forward cursor over rows: next moves to the following row and tells whether there is one.
 */
public interface RowReader {
  int getColumnIndex(String name);

  boolean next();

  String getString(int index);
}
