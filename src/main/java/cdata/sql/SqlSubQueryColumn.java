/*
 * Wraps a scalar subquery as a select-list column whose name and alias are both the given alias,
 * and returns the subquery as its expression.
 */
package cdata.sql;

/** A select-list item that is a scalar subquery; the alias is also its name. */
public class SqlSubQueryColumn extends SqlColumn {
    private SqlSubQueryExpression query;

    public SqlSubQueryColumn(String alias, SqlSubQueryExpression query) {
        super(alias, alias);
        this.query = query;
    }

    @Override
    public SqlExpression getExpr() {
        return query;
    }

    @Override
    public Object clone() {
        // Starts with null alias and query; copyFrom fills them and deep-copies the subquery.
        SqlSubQueryColumn clone = new SqlSubQueryColumn(null, null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlExpression other) {
        super.copyFrom(other);
        query = copy(((SqlSubQueryColumn) other).query);
    }
}
