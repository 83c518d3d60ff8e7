/*
 * Holds the items of a parenthesised list; a null array becomes an empty one, and clone copies
 * every item.
 */
package cdata.sql;

/** A parenthesised list of expressions, e.g. the right side of IN (...). */
public class SqlExpressionList extends SqlExpression {
    private SqlExpression[] exprList;

    public SqlExpressionList(SqlExpression[] exprList) {
        this.exprList = exprList == null ? new SqlExpression[0] : exprList;
    }

    public SqlExpression[] getExprList() {
        return exprList;
    }

    @Override
    public Object clone() {
        return new SqlExpressionList(copy(exprList));
    }
}
