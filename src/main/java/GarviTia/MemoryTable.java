/*
 * Keeps its columns in a list and its rows as Vectors; getRows turns each row into a MimeEntry of
 * name-to-index map and values. The static valueAt gives the one lookup rule that
 * MemoryTableReader also uses.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * One in-memory table of a connection: named columns (matched ignoring case) and rows of values
 * in column order. A row may be shorter than the column list; its missing values are null.
 * BulkTable is another name of this class.
 */
public class MemoryTable {
  private final String name;
  private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
  /**
   * Package-visible so MemoryTableReader can read rows directly by index.
   */
  final List<Vector> rows = new ArrayList<Vector>();

  public MemoryTable(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Adds the column unless the table has one of its name. */
  public void addColumn(ColumnInfo column) {
    // The lookup ignores case, so adding "ID" after "id" is silently dropped.
    if (getColumnIndex(column.getColumnName()) < 0) {
      columns.add(column);
    }
  }

  /** A new column is text; key marks it as a key column of the staged rows. */
  void addColumn(String columnName, boolean key) {
    // The ordinal passed is the current column count, which is the index the column takes if it is
    // appended.
    addColumn(new ColumnInfo(columns.size(), null, null, name, columnName, Types.VARCHAR, 0, 0, 0, false, false, false, true, false, key, false, null, null, null));
  }

  public void addColumn(String columnName) {
    addColumn(columnName, false);
  }

  public int getColumnIndex(String columnName) {
    for (int i = 0; i < columns.size(); i++) {
      if (columns.get(i).getColumnName().equalsIgnoreCase(columnName)) {
        return i;
      }
    }
    return -1;
  }

  public int getColumnCount() {
    return columns.size();
  }

  /** Null while the table has no columns. */
  public ColumnInfo[] getColumns() {
    // Builds a new array on each call.
    return columns.isEmpty() ? null : columns.toArray(new ColumnInfo[columns.size()]);
  }

  /** Appends one row. */
  public void setRows(Vector row) {
    // Despite its name, this appends a single row, and keeps the caller's Vector itself in the
    // table.
    rows.add(row);
  }

  /** The rows as entries of column name to value text. */
  public List<MimeEntry> getRows() {
    // Keys keep the original case of the column names. Each entry gets its own copy of the map, so
    // changing one entry's map leaves the others alone.
    HashMap<String, Integer> names = new HashMap<String, Integer>();
    for (int i = 0; i < columns.size(); i++) {
      names.put(columns.get(i).getColumnName(), i);
    }
    List<MimeEntry> entries = new ArrayList<MimeEntry>();
    for (Vector row : rows) {
      List<Object> values = new ArrayList<Object>();
      for (int i = 0; i < columns.size(); i++) {
        // Each entry has exactly one value per column: with columns a and b, the row [1] gives [1,
        // null], and values past the last column are dropped.
        values.add(valueAt(row, i));
      }
      entries.add(new MimeEntry(new HashMap<String, Integer>(names), values));
    }
    return entries;
  }

  public void clear() {
    // Removes rows only; the columns stay.
    rows.clear();
  }

  /** The value at a position of a row: null past its end, and for an explicit NULL. */
  static Object valueAt(List<?> row, int index) {
    // A null row or a negative index gives null too; stored values pass through NullValues.unwrap.
    return row == null || index < 0 || index >= row.size() ? null : NullValues.unwrap(row.get(index));
  }
}
