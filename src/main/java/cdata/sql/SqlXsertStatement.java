package cdata.sql;

/** Base of INSERT and UPSERT: table, column list, then VALUES rows or a source query. */
public abstract class SqlXsertStatement extends SqlStatement {
    private SqlCollection<SqlExpression[]> values = new SqlCollection<SqlExpression[]>();
    private SqlQueryStatement select;

    protected SqlXsertStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlCollection<SqlExpression[]> getValues() {
        return values;
    }

    public void setValues(SqlCollection<SqlExpression[]> values) {
        this.values = values == null ? new SqlCollection<SqlExpression[]>() : values;
    }

    public SqlQueryStatement getSelect() {
        return select;
    }

    public void setSelect(SqlQueryStatement select) {
        this.select = select;
    }

    /** Visits the statement, its table, columns, then the source query. */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        super.accept(visitor);
        for (SqlColumn c : getColumns())
            visitor.visit(c);
        if (select != null)
            select.accept(visitor);
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        SqlXsertStatement o = (SqlXsertStatement) other;
        values = new SqlCollection<SqlExpression[]>(o.values.size());
        for (SqlExpression[] row : o.values)
            values.add(SqlExpression.copy(row));
        select = SqlExpression.copy(o.select);
    }
}
