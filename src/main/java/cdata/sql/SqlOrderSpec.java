/*
 * An immutable ORDER BY item; clone copies only the expression, since the other fields are
 * booleans.
 */
package cdata.sql;

/** ORDER BY item: expression, order (true = ascending), NULLS FIRST/LAST and whether NULLS was written. */
public class SqlOrderSpec implements ISqlCloneable {
    private final SqlExpression expr;
    private final boolean order;
    private final boolean nullsFirst;
    /**
     * This flag is needed because nullsFirst alone cannot show whether a NULLS clause was written
     * at all.
     */
    private final boolean hasNulls;

    public SqlOrderSpec(SqlExpression expr, boolean order, boolean nullsFirst, boolean hasNulls) {
        this.expr = expr;
        this.order = order;
        this.nullsFirst = nullsFirst;
        this.hasNulls = hasNulls;
    }

    public SqlExpression getExpr() {
        return expr;
    }

    public boolean getOrder() {
        return order;
    }

    public boolean isNullsFirst() {
        return nullsFirst;
    }

    public boolean hasNulls() {
        return hasNulls;
    }

    @Override
    public Object clone() {
        return new SqlOrderSpec(SqlExpression.copy(expr), order, nullsFirst, hasNulls);
    }
}
