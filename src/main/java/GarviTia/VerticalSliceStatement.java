/*
 * Holds the slice columns given at construction and clones itself by building a new statement over
 * them.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;

/** Slices that each give some of the table's columns, joined again on the slice columns all of them repeat. */
public class VerticalSliceStatement extends SliceStatement {
  private final SqlCollection<SqlColumn> sliceColumns;

  public VerticalSliceStatement(SqlCollection<SqlColumn> sliceColumns) {
    this.sliceColumns = sliceColumns;
  }

  @Override
  public Object clone() {
    // The clone shares this statement's sliceColumns collection; copySelects then works on the new
    // statement.
    return copySelects(new VerticalSliceStatement(sliceColumns));
  }
}
