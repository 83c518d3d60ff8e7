/*
 * Immutable record of a stored procedure's catalog, schema, name and description, set once by the
 * constructor and read through getters. Nothing checks the values, so any of them may be null.
 */
package cdata.sql;

/**
 * One stored procedure of a source.
 */
public class SpInfo {
    private final String catalogName;
    private final String schemaName;
    private final String procedureName;
    private final String description;

    public SpInfo(String catalogName, String schemaName, String procedureName, String description) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.procedureName = procedureName;
        this.description = description;
    }

    public String getCatalogName() { return this.catalogName; }

    public String getSchemaName() { return this.schemaName; }

    public String getProcedureName() { return this.procedureName; }

    public String getDescription() { return this.description; }
}
