/*
 * Presents another IResultSet unchanged. Every method calls the same method of the wrapped result,
 * so movement, metadata, values and closing all act on it.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

/**
 * The rows a BulkCopy loads: the buffered rows of a write, read as they are.
 */
public class RowSetWrapper implements IResultSet {
  /**
   * The cursor position lives in this wrapped result, so moving through the wrapper also moves it
   * for any other holder.
   */
  private final IResultSet rows;

  /** The connection the rows are written for is not needed to read them. */
  public RowSetWrapper(IResultSet rows, Object connection) {
    this.rows = rows;
  }

  public boolean previous() throws Exception {
    return rows.previous();
  }

  public boolean next() throws Exception {
    return rows.next();
  }

  public boolean absolute(int row) throws Exception {
    return rows.absolute(row);
  }

  /**
   * Closing the wrapper closes the wrapped result as well.
   */
  public void close() throws Exception {
    rows.close();
  }

  public void addNextPageWatcher(INextPageWatcher watcher) {
    rows.addNextPageWatcher(watcher);
  }

  public ColumnInfo[] getMetadata() throws Exception {
    return rows.getMetadata();
  }

  public Object getValue(int column) throws Exception {
    return rows.getValue(column);
  }

  public Object getValue(int column, int dataType) throws Exception {
    return rows.getValue(column, dataType);
  }

  public int getColumnCount() {
    return rows.getColumnCount();
  }

  public int getRowsAffected() throws Exception {
    return rows.getRowsAffected();
  }
}
