/*
 * Has no columns and no rows; only rowsAffected carries the statement's count.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

/** The result of a statement that returns no rows: only the number of rows it changed. */
public class UpdateResult extends InMemoryResultSet {
  public UpdateResult(int rowsAffected) {
    super(new ColumnInfo[0]);
    this.rowsAffected = rowsAffected;
  }
}
