/*
 * Immutable value for one column link of a foreign key: every field is final, set by the single
 * constructor and only read back through getters. The constructor checks nothing, so nulls and any
 * rule or sequence numbers pass through as given.
 */
package cdata.sql;

/**
 * One column pair of a foreign key: the referenced (primary) column and the referencing (foreign)
 * column. Rules are java.sql.DatabaseMetaData codes; the sequence is 1-based.
 */
public class ForeignKeyInfo {
    /**
     * Catalog, schema, table and column of the referenced side, stored as given, nulls included.
     */
    private final String primaryCatalog;
    private final String primarySchema;
    private final String primaryTable;
    private final String primaryColumn;
    /**
     * The same four parts for the referencing side.
     */
    private final String foreignCatalog;
    private final String foreignSchema;
    private final String foreignTable;
    private final String foreignColumn;
    /**
     * Position of this column within the key, starting at 1, e.g. the second column of a
     * two-column key has 2.
     */
    private final int keySequence;
    /**
     * Update and delete rules hold java.sql.DatabaseMetaData codes such as importedKeyCascade,
     * unchecked here.
     */
    private final int updateRule;
    private final int deleteRule;
    /**
     * Names of the foreign key constraint and of the primary key it refers to; either may be null.
     */
    private final String foreignKeyName;
    private final String primaryKeyName;

    public ForeignKeyInfo(String primaryCatalog, String primarySchema, String primaryTable, String primaryColumn, String foreignCatalog,
            String foreignSchema, String foreignTable, String foreignColumn, int keySequence, int updateRule, int deleteRule,
            String foreignKeyName, String primaryKeyName) {
        this.primaryCatalog = primaryCatalog;
        this.primarySchema = primarySchema;
        this.primaryTable = primaryTable;
        this.primaryColumn = primaryColumn;
        this.foreignCatalog = foreignCatalog;
        this.foreignSchema = foreignSchema;
        this.foreignTable = foreignTable;
        this.foreignColumn = foreignColumn;
        this.keySequence = keySequence;
        this.updateRule = updateRule;
        this.deleteRule = deleteRule;
        this.foreignKeyName = foreignKeyName;
        this.primaryKeyName = primaryKeyName;
    }

    public String getPrimaryCatalog() { return this.primaryCatalog; }

    public String getPrimarySchema() { return this.primarySchema; }

    public String getPrimaryTable() { return this.primaryTable; }

    public String getPrimaryColumn() { return this.primaryColumn; }

    public String getForeignCatalog() { return this.foreignCatalog; }

    public String getForeignSchema() { return this.foreignSchema; }

    public String getForeignTable() { return this.foreignTable; }

    public String getForeignColumn() { return this.foreignColumn; }

    public int getKeySequence() { return this.keySequence; }

    public int getUpdateRule() { return this.updateRule; }

    public int getDeleteRule() { return this.deleteRule; }

    public String getForeignKeyName() { return this.foreignKeyName; }

    public String getPrimaryKeyName() { return this.primaryKeyName; }
}
