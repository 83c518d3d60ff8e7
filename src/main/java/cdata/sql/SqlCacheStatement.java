/*
 * Holds a parsed CACHE statement: the constructor reads an optional cache table, then a query that
 * must be a SELECT, and keeps that SELECT along with its parameters. accept walks the base
 * statement before the SELECT, and clone fills an empty instance through copyFrom.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

/** CACHE [cache table] query: the table is the cache table, the query the rows that are cached. */
public class SqlCacheStatement extends SqlStatement {
    private SqlSelectStatement cacheStatement;

    public SqlCacheStatement(Dialect dialect) {
        super(dialect);
    }

    /** Parses CACHE [cache table] query; the query must be a plain SELECT. */
    public SqlCacheStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.EnsureNextIdentifier("CACHE");
        // The table is parsed only when the tokens do not already start a SELECT, so CACHE SELECT
        // ... leaves the table unset.
        if (!ExpressionUtils.isSelectQuery(tokens)) {
            setTable(ExpressionUtils.parseTable(tokens, dialect));
        }
        SqlQueryStatement query = ExpressionUtils.parseQuery(tokens, dialect);
        if (!(query instanceof SqlSelectStatement)) {
            throw tokens.MalformedSql("CACHE expects a SELECT statement.");
        }
        cacheStatement = (SqlSelectStatement) query;
        // Copies the SELECT's parameters into this statement's own list.
        getParameterList().addAll(query.getParameterList());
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
        // Null when the instance was built with the dialect-only constructor and no SELECT was
        // set.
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
