/*
 * Subclasses implement one abstract method that returns a column's metadata within a given table.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

/** Finds the metadata of a column of a table; null when it has none. */
abstract class ColumnInfoLookup {
    public abstract ColumnInfo getColumnInfo(SqlTable table, SqlColumn column) throws Exception;
}
