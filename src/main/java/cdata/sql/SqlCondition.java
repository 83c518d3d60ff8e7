package cdata.sql;

/** left AND|OR right. */
public class SqlCondition extends SqlConditionNode {
    private final SqlExpression left;
    private final SqlLogicalOperator logicOp;
    private final SqlExpression right;

    public SqlCondition(SqlExpression left, SqlLogicalOperator logicOp, SqlExpression right) {
        this.left = left;
        this.logicOp = logicOp;
        this.right = right;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    public SqlLogicalOperator getLogicOp() {
        return logicOp;
    }

    @Override
    public Object clone() {
        return new SqlCondition(copy(left), logicOp, copy(right));
    }
}
