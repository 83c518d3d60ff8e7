/*
 * Negates one condition in three-valued logic through SqlCondition.truth, so NOT TRUE is FALSE and
 * NOT NULL stays NULL.
 */
package cdata.sql;

/** NOT condition. */
public class SqlConditionNot extends SqlConditionNode {
    private final SqlExpression condition;

    public SqlConditionNot(SqlExpression condition) {
        this.condition = condition;
    }

    public SqlExpression getCondition() {
        return condition;
    }

    @Override
    public boolean isEvaluatable() {
        return condition != null && condition.isEvaluatable();
    }

    /** NOT of the condition; unknown (NULL) stays unknown. */
    @Override
    public SqlValue evaluate() {
        // An absent or non-evaluatable condition also yields NULL, so a NULL result does not tell
        // an unknown value apart from a condition that cannot be evaluated.
        if (!isEvaluatable())
            return SqlValue.getNullValueInstance();
        Boolean b = SqlCondition.truth(condition.evaluate());
        return SqlCriteria.bool(b == null ? null : !b);
    }

    @Override
    public Object clone() {
        return new SqlConditionNot(copy(condition));
    }
}
