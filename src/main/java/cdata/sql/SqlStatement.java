package cdata.sql;

/**
 * Base of every statement. dialect and dialectProcessor always hold the same Dialect. The
 * parameter list holds the parameter value expressions in text order.
 */
public abstract class SqlStatement implements ISqlCloneable {
    protected Dialect dialect;
    protected Dialect dialectProcessor;
    protected String tableName;
    protected SqlTable table;
    protected SqlTable targetTable;
    protected String procedureName;
    protected SqlTable procedureTable;
    protected SqlCollection<SqlValueExpression> arguments = new SqlCollection<SqlValueExpression>();
    private SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
    private SqlConditionNode criteria;
    private SqlCollection<SqlExpression> parameters = new SqlCollection<SqlExpression>();

    protected SqlStatement(Dialect dialect) {
        this.dialect = dialect;
        this.dialectProcessor = dialect;
    }

    public Dialect getDialectProcessor() {
        return dialectProcessor;
    }

    public SqlCollection<SqlColumn> getColumns() {
        return columns;
    }

    public void setColumns(SqlCollection<SqlColumn> columns) {
        this.columns = columns == null ? new SqlCollection<SqlColumn>() : columns;
    }

    public SqlConditionNode getCriteria() {
        return criteria;
    }

    public void setCriteria(SqlConditionNode criteria) {
        this.criteria = criteria;
    }

    /** The target table of an UPDATE, else the statement's table. */
    public SqlTable getTable() {
        return targetTable != null ? targetTable : table;
    }

    public void setTable(SqlTable table) {
        if (targetTable != null)
            targetTable = table;
        else
            this.table = table;
        tableName = table == null ? null : table.getName();
    }

    public SqlCollection<SqlExpression> getParameterList() {
        return parameters;
    }

    public void setParameterList(SqlCollection<SqlExpression> parameters) {
        this.parameters = parameters == null ? new SqlCollection<SqlExpression>() : parameters;
    }

    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public abstract Object clone();

    /** Copies every base field, cloning the model nodes. */
    protected void copyFrom(SqlStatement other) {
        dialect = other.dialect;
        dialectProcessor = other.dialectProcessor;
        tableName = other.tableName;
        table = SqlExpression.copy(other.table);
        targetTable = SqlExpression.copy(other.targetTable);
        procedureName = other.procedureName;
        procedureTable = SqlExpression.copy(other.procedureTable);
        arguments = SqlExpression.copy(other.arguments);
        columns = SqlExpression.copy(other.columns);
        criteria = SqlExpression.copy(other.criteria);
        parameters = SqlExpression.copy(other.parameters);
    }
}
