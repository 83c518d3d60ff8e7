package cdata.sql;

/** DELETE [FROM] t [WHERE ...]; select holds the query of DELETE FROM t WHERE EXISTS SELECT ... */
public class SqlDeleteStatement extends SqlStatement {
    private SqlQueryStatement select;

    public SqlDeleteStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlQueryStatement getSelect() {
        return select;
    }

    public void setSelect(SqlQueryStatement select) {
        this.select = select;
    }

    /** Visits the statement, its table, condition nodes, then the EXISTS query. */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        super.accept(visitor);
        visitCondition(visitor, getCriteria());
        if (select != null)
            select.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlDeleteStatement clone = new SqlDeleteStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        select = SqlExpression.copy(((SqlDeleteStatement) other).select);
    }
}
