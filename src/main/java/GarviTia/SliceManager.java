/*
 * Answers every lookup and every execute with null, so callers always take the unsliced path.
 */
package GarviTia;

import cdata.sql.IResultSet;
import cdata.sql.SqlTable;

/**
 * Decides for a query's tables whether their pushed queries are cut into column slices (a source
 * that returns only so many columns per query). An ODBC source returns all the columns a query
 * asks for, so no table has a slice handle and every query is pushed whole.
 */
public class SliceManager {
  /** The table's SliceHandle; null when its queries are not sliced. */
  public Object lookup(SqlTable table) {
    // No table gets a handle, whatever table is passed.
    return null;
  }

  /** The rows of the sliced statement; null when it cannot be sliced, so the caller pushes it whole. */
  public IResultSet execute(ExecStatement statement, int behavior, ExecModelContract model, ProviderConfig config) {
    // The statement never runs here, and none of the arguments are read.
    return null;
  }
}
