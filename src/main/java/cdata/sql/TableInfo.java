/*
 * Immutable record of one table or view as a source lists it: catalog, schema, name, type text and
 * description, all set once by the constructor and only read afterwards.
 */
package cdata.sql;

/**
 * One table or view of a source; the type is the source's text ("TABLE", "VIEW" ...).
 */
public class TableInfo {
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String tableType;
    private final String description;

    /**
     * No argument is checked or normalised, so nulls are kept as given.
     */
    public TableInfo(String catalogName, String schemaName, String tableName, String tableType, String description) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableType = tableType;
        this.description = description;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getSchemaName() { return this.schemaName; }

    public String getTableName() { return this.tableName; }

    public String getTableType() { return this.tableType; }

    public String getDescription() { return this.description; }
}
