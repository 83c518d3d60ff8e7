/*
 * Looks up a column's ColumnInfo by position: the column's index in the given collection selects
 * the entry at the same index of the parallel array.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

class ColumnInfoResolver extends ColumnInfoLookup {
    private ColumnInfo[] columnInfos;
    private SqlCollection<SqlColumn> columns;

    public ColumnInfoResolver(SqlCollection<SqlColumn> columns, ColumnInfo[] columnInfos) {
        this.columns = columns;
        this.columnInfos = columnInfos;
    }

    @Override
    public ColumnInfo getColumnInfo(SqlTable table, SqlColumn column) throws Exception {
        // A column not in the collection yields index -1 and so a null result; the table argument
        // plays no part in the lookup.
        int index = this.columns.indexOf(column);
        if (index > -1) {
            return this.columnInfos[index];
        }

        return null;
    }
}
