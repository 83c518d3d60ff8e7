/*
 * Holds a test of one expression against a subquery's rows; it has no evaluation logic of its own,
 * all four fields are final, and clone copies the expression and the query while reusing the flag
 * and the operator.
 */
package cdata.sql;

/** left [NOT] IN (query), or left op ANY|SOME|ALL (query); all is set for ALL. */
public class SqlConditionInSelect extends SqlConditionNode {
    private final SqlExpression left;
    private final SqlQueryStatement rightQuery;
    private final boolean all;
    private final ComparisonType operator;

    public SqlConditionInSelect(SqlExpression left, SqlQueryStatement rightQuery, boolean all, ComparisonType operator) {
        this.left = left;
        this.rightQuery = rightQuery;
        this.all = all;
        this.operator = operator;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlQueryStatement getRightQuery() {
        return rightQuery;
    }

    public boolean isAll() {
        return all;
    }

    public ComparisonType getOperator() {
        return operator;
    }

    @Override
    public Object clone() {
        return new SqlConditionInSelect(copy(left), copy(rightQuery), all, operator);
    }
}
