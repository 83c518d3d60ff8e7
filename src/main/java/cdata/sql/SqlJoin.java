/*
 * An immutable link in a join chain. A SqlTable points to a SqlJoin, and the join's table may
 * point to the next join, so a chain is walked through getTable until a table has no join. clone
 * copies the joined table and the ON condition, and copies the flags and join type as values.
 */
package cdata.sql;

/**
 * Link from a SqlTable to the next table: join type, joined table (which may carry a further
 * join), ON condition, each (JOIN EACH) and outer (OUTER written).
 */
public class SqlJoin implements ISqlCloneable {
    private final JoinType joinType;
    private final SqlTable table;
    private final SqlConditionNode condition;
    private final boolean each;
    private final boolean outer;

    public SqlJoin(JoinType joinType, SqlTable table, SqlConditionNode condition, boolean each, boolean outer) {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
        this.each = each;
        this.outer = outer;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public SqlTable getTable() {
        return table;
    }

    public SqlConditionNode getCondition() {
        return condition;
    }

    public boolean isEach() {
        return each;
    }

    public boolean hasOuter() {
        return outer;
    }

    @Override
    public Object clone() {
        return new SqlJoin(joinType, SqlExpression.copy(table), SqlExpression.copy(condition), each, outer);
    }
}
