/*
 * Declares the cursor movement, metadata and typed value reads a row source offers, plus its
 * rows-affected count and next-page watchers.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;

/**
 * Rows read from a source, as ResultSetWrapper turns them into an IResultSet. Column indexes are
 * 0-based; data types are java.sql.Types codes.
 */
interface RowCursor {
  boolean previous() throws Exception;

  boolean next() throws Exception;

  boolean absolute(int row) throws Exception;

  void close() throws Exception;

  ColumnInfo[] getMetadata() throws Exception;

  Object getValue(int column, int dataType) throws Exception;

  int getColumnCount();

  int getRowsAffected() throws Exception;

  void addNextPageWatcher(INextPageWatcher watcher);
}
