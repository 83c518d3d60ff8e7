/*
 * Wraps the subquery of an EXISTS test and nothing else; clone builds a new node around a copy of
 * it.
 */
package cdata.sql;

/** EXISTS (query). */
public class SqlConditionExists extends SqlConditionNode {
    private final SqlQueryStatement subQuery;

    public SqlConditionExists(SqlQueryStatement subQuery) {
        this.subQuery = subQuery;
    }

    public SqlQueryStatement getSubQuery() {
        return subQuery;
    }

    @Override
    public Object clone() {
        return new SqlConditionExists(copy(subQuery));
    }
}
