package cdata.sql;

/**
 * A comparison left op right [ESCAPE escape]: IN takes a SqlExpressionList on the right, IS [NOT]
 * NULL and TRUE/FALSE take no right side, BETWEEN a list of the two bounds, CUSTOM the operator text.
 */
public class SqlCriteria extends SqlConditionNode {
    private final SqlExpression left;
    private final ComparisonType operator;
    private final String customOp;
    private final SqlExpression right;
    private final SqlExpression escape;

    public SqlCriteria(SqlExpression left, ComparisonType operator, SqlExpression right) {
        this(left, operator, null, right, null);
    }

    public SqlCriteria(SqlExpression left, ComparisonType operator, String customOp, SqlExpression right,
            SqlExpression escape) {
        this.left = left;
        this.operator = operator;
        this.customOp = customOp;
        this.right = right;
        this.escape = escape;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    public ComparisonType getOperator() {
        return operator;
    }

    public String getCustomOp() {
        return customOp;
    }

    public SqlExpression getEscape() {
        return escape;
    }

    @Override
    public Object clone() {
        return new SqlCriteria(copy(left), operator, customOp, copy(right), copy(escape));
    }
}
