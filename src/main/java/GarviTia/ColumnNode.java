/*
 * Exposes the expression, table and names that a column reference carries. bindColumn attaches the
 * column's ordinal in the joined row and its metadata. The source name, server value and appendTo
 * hooks decide how the column is written in the query sent to the source. copy and appendTo may
 * throw.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlExpression;
import cdata.sql.SqlTable;

/**
 * A node that reads a column of a FROM table. QueryResolver binds it to the column's place in the
 * joined row and to its metadata.
 */
public interface ColumnNode extends TreeNode {
    SqlExpression getExpression();

    SqlTable getTable();

    String getColumnName();

    void setHidden(boolean hidden);

    /**
     * Whether the node must be bound to the connection before it is resolved.
     */
    boolean needsBinding();

    ColumnNode copy() throws Exception;

    void bindColumn(int ordinal, ColumnInfo info);

    /**
     * Whether the source knows the column by another name than its own (getSourceName).
     */
    boolean hasSourceName();

    String getSourceName();

    /**
     * Whether the source gives the value without a table column (a server function or a
     * pseudo-column).
     */
    boolean isServerValue();

    boolean isServerFunction();

    boolean isPseudoColumn();

    /**
     * Appends the column as the query sent to the source writes it.
     */
    StringBuilder appendTo(StringBuilder builder) throws Exception;

    String getAliasName();
}
