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
