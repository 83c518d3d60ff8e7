/*
 * Abstract hook that finds a column reference's metadata; ColumnEvaluator calls it with a null
 * table.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

/** Finds the metadata of a column reference; the table stands for columns that name none. */
abstract class ColumnResolver {
    public abstract ColumnInfo resolveColumn(SqlTable table, SqlColumn column) throws Exception;
}
