/*
 * Collects slice SELECTs in the order they are added. Subclasses build their copies through
 * copySelects, so a copy carries the same slices.
 */
package GarviTia;

import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.List;

/** A table's pushed query cut into several SELECTs (slices) whose results together are the table's. */
public abstract class SliceStatement extends SqlQueryStatement {
  /**
   * getSelects returns this list itself, so a caller's changes reach the statement.
   */
  private final List<SqlQueryStatement> selects = new ArrayList<SqlQueryStatement>();

  protected SliceStatement() {
    super(null);
  }

  public void addSelect(SqlQueryStatement select) {
    selects.add(select);
  }

  public List<SqlQueryStatement> getSelects() {
    return selects;
  }

  /** A copy holding the same slices. */
  protected <T extends SliceStatement> T copySelects(T copy) {
    ((SliceStatement) copy).selects.addAll(selects);
    // The copy shares the slice statements themselves, not duplicates of them.
    return copy;
  }
}
