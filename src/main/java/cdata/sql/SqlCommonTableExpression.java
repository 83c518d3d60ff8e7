/*
 * Holds one named WITH item and never changes after construction; clone builds a new item from
 * copies of the query and the column list.
 */
package cdata.sql;

/** One WITH item: name [(columns)] AS (query). */
public class SqlCommonTableExpression implements ISqlCloneable {
    private final String name;
    private final SqlQueryStatement query;
    private final SqlCollection<SqlColumn> columns;

    public SqlCommonTableExpression(String name, SqlQueryStatement query, SqlCollection<SqlColumn> columns) {
        this.name = name;
        this.query = query;
        // A missing column list becomes an empty one, so getColumns never returns null.
        this.columns = columns == null ? new SqlCollection<SqlColumn>() : columns;
    }

    public String getName() {
        return name;
    }

    public SqlQueryStatement getQuery() {
        return query;
    }

    public SqlCollection<SqlColumn> getColumns() {
        return columns;
    }

    @Override
    public Object clone() {
        return new SqlCommonTableExpression(name, SqlExpression.copy(query), SqlExpression.copy(columns));
    }
}
