/*
 * Immutable pair of catalog and schema name, fixed by the constructor; nothing checks them, so
 * either may be null.
 */
package cdata.sql;

/**
 * One schema of a source.
 */
public class SchemaInfo {
    private final String catalogName;
    private final String schemaName;

    public SchemaInfo(String catalogName, String schemaName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getSchemaName() { return this.schemaName; }
}
