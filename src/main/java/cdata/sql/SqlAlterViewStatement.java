package cdata.sql;

/** ALTER VIEW v [(columns)] AS query. */
public class SqlAlterViewStatement extends SqlStatement {
    private SqlQueryStatement viewQuery;

    public SqlAlterViewStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlQueryStatement getViewQuery() {
        return viewQuery;
    }

    public void setViewQuery(SqlQueryStatement viewQuery) {
        this.viewQuery = viewQuery;
    }

    @Override
    public Object clone() {
        SqlAlterViewStatement clone = new SqlAlterViewStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        viewQuery = SqlExpression.copy(((SqlAlterViewStatement) other).viewQuery);
    }
}
