/*
 * Serves the rows added with addRow through a cursor that next, previous and absolute all move by
 * clamping.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory, one Object[] per row in column order. The position starts before the first
 * row (-1); absolute(n) moves to the 0-based row n.
 */
public class InMemoryResultSet implements IResultSet {
  private final ColumnInfo[] columns;
  private final List<Object[]> rows = new ArrayList<>();
  /**
   * Ranges from -1 (before the first row) to rows.size() (after the last row).
   */
  private int position = -1;
  /**
   * Stays -1 unless a subclass sets it.
   */
  protected int rowsAffected = -1;

  public InMemoryResultSet(ColumnInfo[] columns) {
    this.columns = columns;
  }

  public void addRow(Object[] row) {
    rows.add(row);
  }

  public boolean previous() {
    return absolute(position - 1);
  }

  public boolean next() {
    return absolute(position + 1);
  }

  /** Out of range moves before the first row (below 0) or after the last one. */
  public boolean absolute(int row) {
    // For example, with two rows a next from row 1 gives position 2 and false, and a further next
    // stays at 2. A previous from -1 stays at -1.
    position = Math.max(-1, Math.min(row, rows.size()));
    return position >= 0 && position < rows.size();
  }

  public void close() {}

  public void addNextPageWatcher(INextPageWatcher watcher) {}

  public ColumnInfo[] getMetadata() {
    return columns;
  }

  public Object getValue(int column) throws Exception {
    if (position < 0 || position >= rows.size())
      throw new IllegalStateException("No current row.");
    // The array passed to addRow is stored as given, so later changes to it show here. A column
    // past its length throws from the array access.
    return rows.get(position)[column];
  }

  /** Values are stored in the type they were added in. */
  public Object getValue(int column, int dataType) throws Exception {
    return getValue(column);
  }

  public int getColumnCount() {
    return columns.length;
  }

  public int getRowsAffected() {
    return rowsAffected;
  }
}
