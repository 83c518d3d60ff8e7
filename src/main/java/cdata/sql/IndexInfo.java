/*
 * Immutable row of index metadata with one instance per column per index, so an index over three
 * columns gives three instances with ordinals 1, 2 and 3. The constructor arguments map one to one
 * onto the getters.
 */
package cdata.sql;

/**
 * One column of a table index; the ordinal is the column's 1-based position in the index.
 */
public class IndexInfo {
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String indexName;
    private final String columnName;
    /**
     * True when the index allows duplicate values in its key.
     */
    private final boolean nonUnique;
    /**
     * The column's 1-based position among the index's columns, e.g. 2 for the second key column.
     */
    private final int ordinal;
    /**
     * True when the index sorts this column descending, false when it sorts it ascending.
     */
    private final boolean descending;

    /**
     * No argument is checked: nulls and any ordinal value are stored exactly as given.
     */
    public IndexInfo(String catalogName, String schemaName, String tableName, String indexName, String columnName, boolean nonUnique,
            int ordinal, boolean descending) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.indexName = indexName;
        this.columnName = columnName;
        this.nonUnique = nonUnique;
        this.ordinal = ordinal;
        this.descending = descending;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getSchemaName() { return this.schemaName; }

    public String getTableName() { return this.tableName; }

    public String getIndexName() { return this.indexName; }

    public String getColumnName() { return this.columnName; }

    public boolean getIsNonUnique() { return this.nonUnique; }

    public int getOrdinal() { return this.ordinal; }

    public boolean getIsDescending() { return this.descending; }
}
