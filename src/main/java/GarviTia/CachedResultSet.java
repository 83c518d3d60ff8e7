package GarviTia;

import cdata.sql.ColumnInfo;

/** The rows of a table a statement holds in memory, read again instead of the source (ExecStatement.getTableResult). */
public class CachedResultSet extends InMemoryResultSet {
  public CachedResultSet(ColumnInfo[] columns) {
    super(columns);
  }
}
