/*
 * Serves as the base for resolvers that map a statement's column references to ColumnInfo. Each
 * subclass holds its own lookup data, and getMetadata answers one column at a time.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/**
 * Finds the metadata of the columns of a statement run on a provider; the table, when given, is
 * the one unqualified columns belong to. Subclasses keep what they look the columns up in.
 */
abstract class MetadataResolverBase {
    /**
     * Keeps none of its arguments; a subclass must store whatever its getMetadata needs.
     */
    protected MetadataResolverBase(MetadataProvider provider, SqlStatement statement, SqlTable table) {
    }

    /** Null when the column is not known. */
    public abstract ColumnInfo getMetadata(SqlColumn column) throws Exception;
}
