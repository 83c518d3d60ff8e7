/*
 * Models a SELECT query. The FROM list, grouping, HAVING, WITH items and trailing option live
 * here; columns, WHERE and parameters come from SqlStatement, and ordering, limit, offset and
 * distinct come through inherited setters. The FROM list stands in for the base class's single
 * table: getTable, setTable and fromTables all work on the tables collection, so name lookups in
 * SqlStatement search every FROM item. The tables and GROUP BY collections are never null, because
 * every setter puts an empty one in place of null. withClause and having may be null.
 */
package cdata.sql;

/**
 * SELECT: columns, FROM tables (getTable and setTable act on the first), WHERE, GROUP [EACH] BY,
 * HAVING, WITH, DISTINCT, LIMIT, OFFSET, the fromLast flag and a trailing option text.
 */
public class SqlSelectStatement extends SqlQueryStatement {
    /**
     * Never null, because setTables puts an empty collection in place of null, so getTable and
     * accept iterate without checks.
     */
    private SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
    private SqlCollection<SqlExpression> groupBy = new SqlCollection<SqlExpression>();
    /**
     * True for GROUP EACH BY, and set only together with the list through setGroupByClause.
     */
    private boolean eachGroupBy;
    private SqlConditionNode having;
    /**
     * Null when there is no WITH clause, because no empty default is put in place of null here.
     */
    private SqlCollection<SqlCommonTableExpression> withClause;
    /**
     * Has no setter, so only the full constructor and copyFrom set it.
     */
    private boolean fromLast;
    private String option;

    public SqlSelectStatement(Dialect dialect) {
        super(dialect);
    }

    /**
     * Each collection setter turns null into an empty collection, so null may be passed for
     * columns, groupBy, tables or parameters.
     */
    public SqlSelectStatement(SqlCollection<SqlColumn> columns, SqlConditionNode having, SqlConditionNode criteria,
            SqlCollection<SqlOrderSpec> orderBy, SqlCollection<SqlExpression> groupBy, boolean eachGroupBy,
            SqlCollection<SqlTable> tables, SqlCollection<SqlExpression> parameters, boolean fromLast,
            SqlExpression limit, SqlExpression offset, boolean distinct, Dialect dialect) {
        super(dialect);
        setColumns(columns);
        setHavingClause(having);
        setCriteria(criteria);
        setOrderBy(orderBy);
        setGroupByClause(groupBy, eachGroupBy);
        setTables(tables);
        setParameterList(parameters);
        this.fromLast = fromLast;
        setLimitExpr(limit);
        setOffsetExpr(offset);
        this.distinct = distinct;
    }

    public SqlSelectStatement(SqlCollection<SqlColumn> columns, SqlConditionNode having, SqlConditionNode criteria,
            SqlCollection<SqlOrderSpec> orderBy, SqlCollection<SqlExpression> groupBy, boolean eachGroupBy,
            SqlTable table, SqlCollection<SqlExpression> parameters, boolean fromLast, SqlExpression limit,
            SqlExpression offset, boolean distinct, Dialect dialect) {
        // Starts from an empty FROM list and then puts the single table first, so a null table
        // leaves the list empty.
        this(columns, having, criteria, orderBy, groupBy, eachGroupBy, (SqlCollection<SqlTable>) null, parameters,
                fromLast, limit, offset, distinct, dialect);
        setTable(table);
    }

    public SqlCollection<SqlTable> getTables() {
        return tables;
    }

    public void setTables(SqlCollection<SqlTable> tables) {
        this.tables = tables == null ? new SqlCollection<SqlTable>() : tables;
    }

    @Override
    public SqlTable getTable() {
        return tables.isEmpty() ? null : tables.get(0);
    }

    @Override
    public void setTable(SqlTable table) {
        // Null clears the whole FROM list, not only the first item. Otherwise the first item is
        // added or replaced and later tables stay, e.g. [a, b] set to c gives [c, b].
        if (table == null)
            tables.clear();
        else if (tables.isEmpty())
            tables.add(table);
        else
            tables.set(0, table);
    }

    @Override
    SqlCollection<SqlTable> fromTables() {
        return tables;
    }

    /**
     * Visits the statement, its tables, columns and condition nodes (WHERE, then HAVING), then
     * the WITH items, so a CTE sees the tables collected before it.
     */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
        for (SqlTable t : tables)
            t.accept(visitor);
        // Columns go straight to the visitor, not through an accept of their own.
        for (SqlColumn c : getColumns())
            visitor.visit(c);
        visitCondition(visitor, getCriteria());
        visitCondition(visitor, having);
        if (withClause != null)
            for (SqlCommonTableExpression cte : withClause)
                visitor.visit(cte);
    }

    @Override
    public SqlCollection<SqlExpression> getGroupBy() {
        return groupBy;
    }

    public boolean getEachGroupBy() {
        return eachGroupBy;
    }

    public void setGroupByClause(SqlCollection<SqlExpression> groupBy, boolean each) {
        this.groupBy = groupBy == null ? new SqlCollection<SqlExpression>() : groupBy;
        this.eachGroupBy = each;
    }

    public SqlConditionNode getHavingClause() {
        return having;
    }

    public void setHavingClause(SqlConditionNode having) {
        this.having = having;
    }

    /** The WITH items, or null when there is no WITH clause. */
    public SqlCollection<SqlCommonTableExpression> getWithClause() {
        return withClause;
    }

    public void setWithClause(SqlCollection<SqlCommonTableExpression> withClause) {
        this.withClause = withClause;
    }

    public boolean getFromLast() {
        return fromLast;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    @Override
    public Object clone() {
        // The null dialect is overwritten when copyFrom copies the source's dialect.
        SqlSelectStatement clone = new SqlSelectStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        // other must be a SqlSelectStatement, or the cast throws ClassCastException.
        SqlSelectStatement o = (SqlSelectStatement) other;
        // Deep copies, so editing the clone's tables, grouping, HAVING or WITH items leaves the
        // source unchanged.
        tables = SqlExpression.copy(o.tables);
        groupBy = SqlExpression.copy(o.groupBy);
        eachGroupBy = o.eachGroupBy;
        having = SqlExpression.copy(o.having);
        withClause = SqlExpression.copy(o.withClause);
        fromLast = o.fromLast;
        option = o.option;
    }
}
