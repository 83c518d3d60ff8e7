package cdata.sql;

/** Common base of SELECT and UNION: ORDER BY, LIMIT, OFFSET and DISTINCT. */
public abstract class SqlQueryStatement extends SqlStatement {
    private SqlCollection<SqlOrderSpec> orderBy = new SqlCollection<SqlOrderSpec>();
    private SqlExpression limitExpr;
    private SqlExpression offsetExpr;
    protected boolean distinct;

    protected SqlQueryStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlCollection<SqlOrderSpec> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(SqlCollection<SqlOrderSpec> orderBy) {
        this.orderBy = orderBy == null ? new SqlCollection<SqlOrderSpec>() : orderBy;
    }

    public SqlExpression getLimitExpr() {
        return limitExpr;
    }

    public void setLimitExpr(SqlExpression limitExpr) {
        this.limitExpr = limitExpr;
    }

    public SqlExpression getOffsetExpr() {
        return offsetExpr;
    }

    public void setOffsetExpr(SqlExpression offsetExpr) {
        this.offsetExpr = offsetExpr;
    }

    /** GROUP BY expressions; a union has none. */
    public SqlCollection<SqlExpression> getGroupBy() {
        return new SqlCollection<SqlExpression>();
    }

    /** The joins of the FROM tables' join chains, in order. */
    public SqlCollection<SqlJoin> getJoins() {
        SqlCollection<SqlJoin> joins = new SqlCollection<SqlJoin>();
        for (SqlTable t : fromTables())
            for (; t != null && t.hasJoin(); t = t.getJoin().getTable())
                joins.add(t.getJoin());
        return joins;
    }

    /** The constant LIMIT, or -1 when there is none. */
    public int getLimit() {
        return evaluateInt(limitExpr);
    }

    /** The constant OFFSET, or -1 when there is none. */
    public int getOffset() {
        return evaluateInt(offsetExpr);
    }

    private static int evaluateInt(SqlExpression e) {
        return e != null && e.isEvaluatable() ? e.evaluate().getValueAsInt(-1) : -1;
    }

    /** Whether the select list holds a * or table.* to expand. */
    public boolean isAsteriskQuery() {
        for (SqlColumn c : getColumns())
            if (c instanceof SqlWildcardColumn)
                return true;
        return false;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        SqlQueryStatement o = (SqlQueryStatement) other;
        orderBy = SqlExpression.copy(o.orderBy);
        limitExpr = SqlExpression.copy(o.limitExpr);
        offsetExpr = SqlExpression.copy(o.offsetExpr);
        distinct = o.distinct;
    }
}
