/*
 * Both lookups take a catalog, schema and table name and return arrays of column or view
 * descriptions; they declare Exception for a source that cannot be read.
 */
package cdata.sql;

/**
 * Catalog lookups that normalizers and executors make while rewriting a statement.
 */
public interface IDataMetadata {
    ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) throws Exception;

    /**
     * The views of that name.
     */
    TableInfo[] getViewMetadata(String catalog, String schema, String table) throws Exception;
}
