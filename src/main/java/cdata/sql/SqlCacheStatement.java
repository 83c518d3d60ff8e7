package cdata.sql;

/** CACHE [cache table] query: the table is the cache table, the query the rows that are cached. */
public class SqlCacheStatement extends SqlStatement {
    private SqlSelectStatement cacheStatement;

    public SqlCacheStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlSelectStatement getCacheStatement() {
        return cacheStatement;
    }

    public void setCacheStatement(SqlSelectStatement cacheStatement) {
        this.cacheStatement = cacheStatement;
    }

    /** Visits the statement, the cache table, then the cached query. */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        super.accept(visitor);
        if (cacheStatement != null)
            cacheStatement.accept(visitor);
    }

    @Override
    public Object clone() {
        SqlCacheStatement clone = new SqlCacheStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        cacheStatement = SqlExpression.copy(((SqlCacheStatement) other).cacheStatement);
    }
}
