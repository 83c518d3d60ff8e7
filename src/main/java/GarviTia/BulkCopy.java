/*
 * Describes a destination's bulk loader: set the table and the columns, then write the rows.
 * setTable, setColumns and getTableName are defaults that only forward to the required methods
 * setDestinationTable, setColumnMappings and getDestinationName.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlTable;

/**
 * A destination's own bulk load (a COPY or LOAD DATA of the database), which the temporary-table
 * writers use instead of batched INSERTs where ConnectionContext.createBulkCopy gives one. The
 * generic JDBC destination has none.
 */
public interface BulkCopy {
  default void setTable(SqlTable table) throws Exception {
    setDestinationTable(table);
  }

  void setDestinationTable(SqlTable table) throws Exception;

  default void setColumns(ColumnInfo[] columns) throws Exception {
    setColumnMappings(columns);
  }

  void setColumnMappings(ColumnInfo[] columns) throws Exception;

  default String getTableName() {
    return getDestinationName();
  }

  String getDestinationName();

  ColumnInfo[] getColumns();

  /** Loads the rows into the table, into the columns set before. */
  void writeRows(RowSetWrapper rows) throws Exception;
}
