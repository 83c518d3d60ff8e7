/*
 * Holds the columns that every slice repeats. A table can be sliced vertically only when that
 * collection is not empty.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;

/** What the slice manager holds for a table whose queries it cuts into column slices: the columns each slice repeats. */
public class SliceHandle {
  private final SqlCollection<SqlColumn> sliceColumns;

  public SliceHandle(SqlCollection<SqlColumn> sliceColumns) {
    this.sliceColumns = sliceColumns;
  }

  public boolean canSliceVertically() {
    return !sliceColumns.isEmpty();
  }

  public SqlCollection<SqlColumn> getSliceColumns() {
    return sliceColumns;
  }
}
