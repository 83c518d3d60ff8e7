/*
 * Joins two expressions with AND or OR and evaluates them in three-valued logic: truth turns each
 * side into TRUE, FALSE or unknown, and the SqlCriteria helpers combine and wrap the result.
 */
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
    public boolean isEvaluatable() {
        // Both sides must exist and be evaluatable; otherwise evaluate returns NULL without
        // looking further.
        return left != null && right != null && left.isEvaluatable() && right.isEvaluatable();
    }

    /** Three-valued AND/OR of the two sides; NULL stands for unknown. */
    @Override
    public SqlValue evaluate() {
        if (!isEvaluatable())
            return SqlValue.getNullValueInstance();
        Boolean l = truth(left.evaluate()), r = truth(right.evaluate());
        if (logicOp == SqlLogicalOperator.And)
            return SqlCriteria.bool(SqlCriteria.and(l, r));
        // Any logicOp other than And takes this OR path: TRUE on either side wins, so TRUE OR NULL
        // is TRUE, while FALSE OR NULL stays NULL.
        if (Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r))
            return SqlCriteria.bool(Boolean.TRUE);
        return SqlCriteria.bool(l == null || r == null ? null : Boolean.FALSE);
    }

    static Boolean truth(SqlValue v) {
        return SqlCriteria.isNull(v) ? null : v.getValueAsBool(false);
    }

    @Override
    public Object clone() {
        return new SqlCondition(copy(left), logicOp, copy(right));
    }
}
