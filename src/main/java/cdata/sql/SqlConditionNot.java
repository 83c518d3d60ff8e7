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
    public Object clone() {
        return new SqlConditionNot(copy(condition));
    }
}
