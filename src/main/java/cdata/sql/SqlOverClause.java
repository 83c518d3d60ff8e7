/*
 * An immutable window specification: PARTITION BY and ORDER BY lists, each replaced by an empty
 * list when null, plus the raw frame text. clone copies both lists and shares the frame string.
 */
package cdata.sql;

/** OVER ([PARTITION BY ...] [ORDER BY ...] [frame]) of a window function. */
public class SqlOverClause implements ISqlCloneable {
    private final SqlCollection<SqlExpression> partitionBy;
    private final SqlCollection<SqlOrderSpec> orderBy;
    /**
     * The frame is kept as unparsed text rather than as expression nodes, so it is copied by
     * reference.
     */
    private final String frame;

    public SqlOverClause(SqlCollection<SqlExpression> partitionBy, SqlCollection<SqlOrderSpec> orderBy, String frame) {
        this.partitionBy = partitionBy == null ? new SqlCollection<SqlExpression>() : partitionBy;
        this.orderBy = orderBy == null ? new SqlCollection<SqlOrderSpec>() : orderBy;
        this.frame = frame;
    }

    public SqlCollection<SqlExpression> getPartitionBy() {
        return partitionBy;
    }

    public SqlCollection<SqlOrderSpec> getOrderBy() {
        return orderBy;
    }

    /** The window frame text (ROWS/RANGE ...), or null. */
    public String getFrame() {
        return frame;
    }

    @Override
    public Object clone() {
        return new SqlOverClause(SqlExpression.copy(partitionBy), SqlExpression.copy(orderBy), frame);
    }
}
