package cdata.sql;

/**
 * A function call, aggregate or CASE: the name is the function name and the parameters are its
 * arguments. CASE is named "CASE" with parameters (operand or null, when1, then1, ..., else).
 */
public class SqlFormulaColumn extends SqlColumn {
    private SqlCollection<SqlExpression> parameters;
    private SqlOverClause overClause;

    public SqlFormulaColumn(String name, SqlCollection<SqlExpression> parameters) {
        this(name, null, parameters, false, null);
    }

    public SqlFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters) {
        this(name, alias, parameters, alias != null, null);
    }

    public SqlFormulaColumn(String name, SqlCollection<SqlExpression> parameters, SqlOverClause overClause) {
        this(name, null, parameters, false, overClause);
    }

    public SqlFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters, boolean hasAlias,
            SqlOverClause overClause) {
        super(null, name, alias, null, hasAlias);
        this.parameters = parameters == null ? new SqlCollection<SqlExpression>() : parameters;
        this.overClause = overClause;
    }

    public SqlCollection<SqlExpression> getParameters() {
        return parameters;
    }

    public SqlOverClause getOverClause() {
        return overClause;
    }

    @Override
    public Object clone() {
        SqlFormulaColumn clone = new SqlFormulaColumn(null, null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlExpression other) {
        super.copyFrom(other);
        SqlFormulaColumn o = (SqlFormulaColumn) other;
        parameters = copy(o.parameters);
        overClause = copy(o.overClause);
    }
}
