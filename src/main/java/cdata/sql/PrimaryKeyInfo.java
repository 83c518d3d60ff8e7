/*
 * Immutable description of one primary-key column. A composite key spans several instances that
 * share keyName and are ordered by keySequence; for example, a key over OrderId and LineNo gives
 * sequences 1 and 2.
 */
package cdata.sql;

/**
 * One column of a table's primary key; the sequence is 1-based.
 */
public class PrimaryKeyInfo {
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String columnName;
    private final int keySequence;
    /**
     * The same value for every column of one key.
     */
    private final String keyName;

    /**
     * Stores every argument unchecked, nulls included.
     */
    public PrimaryKeyInfo(String catalogName, String schemaName, String tableName, String columnName, int keySequence, String keyName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnName = columnName;
        this.keySequence = keySequence;
        this.keyName = keyName;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getSchemaName() { return this.schemaName; }

    public String getTableName() { return this.tableName; }

    public String getColumnName() { return this.columnName; }

    public int getKeySequence() { return this.keySequence; }

    public String getKeyName() { return this.keyName; }
}
