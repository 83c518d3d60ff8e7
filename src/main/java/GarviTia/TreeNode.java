/*
 * Declares an expression node whose evaluation methods default onto one another, so an implementer
 * need supply only evaluateLiteral. evaluate, evaluateRow and evaluateNullLiteral all end there
 * unless overridden.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

/**
 * A node that gives a value for each row. bind ties it to the query's connection, prepare builds
 * its metadata. evaluateNullLiteral gives null where a source row is missing (the empty side of
 * an outer join); evaluateRow gives the value a window node finished for the row.
 */
public interface TreeNode extends QueryNode {
    void prepare(ConnectionContext context) throws Exception;

    void bind(ConnectionContext context) throws Exception;

    RowValueItem evaluateLiteral(DataRow row) throws Exception;

    default RowValueItem evaluateNullLiteral(DataRow row) throws Exception {
        return evaluateLiteral(row);
    }

    default ValueHolder evaluate(DataRow row) throws Exception {
        return evaluateLiteral(row);
    }

    /**
     * Goes through evaluate, so a node that overrides evaluate changes evaluateRow too unless it
     * overrides both.
     */
    default ValueHolder evaluateRow(DataRow row) throws Exception {
        return evaluate(row);
    }

    /**
     * The nodes the value is read from: the node itself for a leaf.
     */
    Iterable<QueryNode> getSources();

    /**
     * Delegates to getColumnInfo with the same arguments.
     */
    default ColumnInfo getMetaInfo(int schemaType, int tableType) {
        return getColumnInfo(schemaType, tableType);
    }

    String getName();
}
