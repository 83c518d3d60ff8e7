/*
 * Describes an engine-answered table as VARCHAR columns and turns the rows a subclass builds into
 * an in-memory result. execute calls defineColumns first, so tableContext matches columns before
 * queryRows runs, then copies each row's values by column position into an InMemoryResultSet.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;

/**
 * A table the engine answers itself rather than the source (sys_sqlinfo ...): its columns, text
 * columns of the table's name, and its rows, built for each query that reads it.
 */
abstract class SystemTable {
  private final String name;
  /** The table's own columns, then its extra columns. */
  protected int columnCount;
  protected ExtraColumn[] extraColumns;
  protected ColumnInfo[] columns;
  /** The positions of the columns by name, which the rows are read by. */
  protected HashMap<String, Integer> tableContext;

  protected SystemTable(String name) {
    this.name = name;
  }

  protected ColumnInfo createColumn(int ordinal, String column, int size) {
    // Every column is VARCHAR with the given size, tagged with this table's name.
    return new ColumnInfo(ordinal, null, null, name, column, Types.VARCHAR, size, size, 0, false, false, false, true, true, false, false,
        null, null, null);
  }

  /** Names the columns a table has set, for the rows built over them. */
  public void defineColumns() throws Exception {
    tableContext = new HashMap<String, Integer>();
    // A repeated column name keeps the ordinal of its last column.
    for (ColumnInfo c : columns)
      tableContext.put(c.getColumnName(), c.getOrdinal());
  }

  /** The rows the query reads; access is the engine the query runs in. */
  public abstract List<MimeEntry> queryRows(IDataAccess access, SqlQueryStatement query, QueryParameterCollection params) throws Exception;

  /** The rows as a result over the table's columns. */
  public IResultSet execute(IDataAccess access, SqlQueryStatement query, QueryParameterCollection params) throws Exception {
    defineColumns();
    InMemoryResultSet result = new InMemoryResultSet(columns);
    for (MimeEntry row : queryRows(access, query, params)) {
      // Each row must hold a value at every position from 0 to columns.length - 1; values past
      // that are not read.
      Object[] values = new Object[columns.length];
      for (int i = 0; i < values.length; i++)
        values[i] = row.getValue(i);
      result.addRow(values);
    }
    return result;
  }
}
