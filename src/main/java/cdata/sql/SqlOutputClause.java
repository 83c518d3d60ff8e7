/*
 * Holds the OUTPUT column list, which is never null because a null list becomes an empty one;
 * clone copies the columns.
 */
package cdata.sql;

/** OUTPUT column, ... clause of an UPDATE. */
public class SqlOutputClause implements ISqlCloneable {
    private final SqlCollection<SqlColumn> columns;

    public SqlOutputClause(SqlCollection<SqlColumn> columns) {
        this.columns = columns == null ? new SqlCollection<SqlColumn>() : columns;
    }

    public SqlCollection<SqlColumn> getColumns() {
        return columns;
    }

    @Override
    public Object clone() {
        return new SqlOutputClause(SqlExpression.copy(columns));
    }
}
