/*
 * Copies every row of a memory table into an in-memory result set at construction time. Values are
 * matched to the requested columns by name, so the columns may be a subset or a different order.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import java.util.Vector;

/**
 * The rows of a memory table as a result set, in the given columns: each value is taken from the
 * table's column of the same name (null where the table has none).
 */
public class BulkResult extends InMemoryResultSet {
  public BulkResult(MemoryTable table, ColumnInfo[] columns) {
    super(columns);
    for (Vector row : table.rows) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        // When the table has no column of that name, the value becomes null.
        values[i] = MemoryTable.valueAt(row, table.getColumnIndex(columns[i].getColumnName()));
      }
      addRow(values);
    }
  }
}
