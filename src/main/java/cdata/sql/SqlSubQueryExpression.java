/*
 * Holds a nested query as an expression node. The query is fixed at construction, so clone builds
 * a new node around a deep copy of it.
 */
package cdata.sql;

/** A scalar subquery (SELECT ...) inside an expression. */
public class SqlSubQueryExpression extends SqlExpression {
    private final SqlQueryStatement query;

    public SqlSubQueryExpression(SqlQueryStatement query) {
        this.query = query;
    }

    public SqlQueryStatement getQuery() {
        return query;
    }

    @Override
    public Object clone() {
        return new SqlSubQueryExpression(copy(query));
    }
}
