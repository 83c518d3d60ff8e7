/*
 * Carries one ColumnInfo for a column, fixed at construction and returned by getColumnInfo.
 */
package cdata.sql;

/**
 * Source metadata attached to a column of a statement.
 */
public class SqlColumnMeta {
    private final ColumnInfo columnInfo;

    public SqlColumnMeta(ColumnInfo columnInfo) {
        this.columnInfo = columnInfo;
    }

    public ColumnInfo getColumnInfo() {
        return this.columnInfo;
    }
}
