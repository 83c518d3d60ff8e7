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

    /** The statement's table name; "" when it names no table. */
    public String getTableName() {
        String name = tableName != null ? tableName : getTable() == null ? null : getTable().getName();
        return name == null ? "" : name;
    }

    /** ANDs a condition onto the criteria. */
    public void addCondition(SqlConditionNode condition) {
        criteria = criteria == null ? condition : new SqlCondition(criteria, SqlLogicalOperator.And, condition);
    }

    /** The FROM tables the statement's names resolve against. */
    SqlCollection<SqlTable> fromTables() {
        SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
        if (getTable() != null)
            tables.add(getTable());
        return tables;
    }

    /**
     * The table an alias or name denotes, searched through joins and nested joins: aliases first,
     * then names (case-insensitive); null when none matches.
     */
    public SqlTable getResolvedTable(String name) {
        if (name == null)
            return null;
        SqlCollection<SqlTable> all = new SqlCollection<SqlTable>();
        for (SqlTable t : fromTables())
            flatten(t, all);
        for (SqlTable t : all)
            if (name.equalsIgnoreCase(t.getAlias()))
                return t;
        for (SqlTable t : all)
            if (name.equalsIgnoreCase(t.getName()))
                return t;
        return null;
    }

    private static void flatten(SqlTable t, SqlCollection<SqlTable> all) {
        for (; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
            all.add(t);
            flatten(t.getNestedJoin(), all);
        }
    }

    /**
     * The select-list column named column by its alias (or by its name when it has none) that
     * belongs to the table named table, when both name one.
     */
    public SqlColumn getResolvedColumn(String table, String column) {
        SqlTable resolved = table == null || table.isEmpty() ? null : getResolvedTable(table);
        for (SqlColumn c : getColumns()) {
            String name = c.hasAlias() ? c.getAlias() : c.getColumnName();
            if (column == null || !column.equalsIgnoreCase(name))
                continue;
            SqlTable own = c.getTable();
            if (resolved == null || own == null || resolved.getValidName().equalsIgnoreCase(own.getValidName())
                    || getResolvedTable(own.getValidName()) == resolved)
                return c;
        }
        return null;
    }

    public SqlCollection<SqlExpression> getParameterList() {
        return parameters;
    }

    public void setParameterList(SqlCollection<SqlExpression> parameters) {
        this.parameters = parameters == null ? new SqlCollection<SqlExpression>() : parameters;
    }

    /** Visits the statement, then its table. */
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
        if (getTable() != null)
            getTable().accept(visitor);
    }

    /** Visits every condition node of a condition tree, parents first. */
    static void visitCondition(ISqlQueryVisitor visitor, SqlExpression node) throws Exception {
        if (!(node instanceof SqlConditionNode))
            return;
        visitor.visit((SqlConditionNode) node);
        if (node instanceof SqlCondition) {
            visitCondition(visitor, ((SqlCondition) node).getLeft());
            visitCondition(visitor, ((SqlCondition) node).getRight());
        } else if (node instanceof SqlConditionNot) {
            visitCondition(visitor, ((SqlConditionNot) node).getCondition());
        }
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
