/*
 * Parses and holds the shared part of INSERT and UPSERT statements. The parsing constructor reads
 * the target table and an optional column list, then either a source query or one or more VALUES
 * rows. Rows are stored in values, and each listed column is paired with its first-row expression.
 * Visitors and copies walk the columns and the source query.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

/** Base of INSERT and UPSERT: table, column list, then VALUES rows or a source query. */
public abstract class SqlXsertStatement extends SqlStatement {
    private SqlCollection<SqlExpression[]> values = new SqlCollection<SqlExpression[]>();
    private SqlQueryStatement select;

    protected SqlXsertStatement(Dialect dialect) {
        super(dialect);
    }

    /**
     * Parses keyword [INTO] table [(columns)] then VALUES (row), ... or a query. With VALUES, each
     * column carries its value of the first row; getValues holds every row.
     */
    protected SqlXsertStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.NextToken(); // INSERT or UPSERT, recognised by the caller
        if (tokens.LookaheadToken2().equals("INTO")) {
            tokens.NextToken();
        }
        SqlTable parsed = ExpressionUtils.parseTargetTable(tokens, dialect);
        setTable(new SqlTable(parsed.getCatalog(), parsed.getSchema(), parsed.getName(), parsed.getName()));
        SqlCollection<SqlColumn> names = new SqlCollection<SqlColumn>();
        // A ( after the table may open a column list or a parenthesised query, so it is read as a
        // column list only when isSelectQuery finds no query starting here.
        if (tokens.LookaheadToken2().equals("(") && !ExpressionUtils.isSelectQuery(tokens)) {
            tokens.NextToken();
            names = ExpressionUtils.parseColumnList(tokens, this);
            tokens.EnsureNextToken(")");
        }
        if (ExpressionUtils.isSelectQuery(tokens)) {
            select = ExpressionUtils.parseQuery(tokens, dialect);
            // The query's parameters join this statement's list so binding covers them; the
            // columns keep names only and values stays empty.
            getParameterList().addAll(select.getParameterList());
            setColumns(names);
            return;
        }
        tokens.EnsureNextIdentifier("VALUES");
        do {
            tokens.EnsureNextToken("(");
            SqlCollection<SqlExpression> row = new SqlCollection<SqlExpression>();
            do {
                SqlExpression value = ExpressionUtils.parseExpression(tokens, this);
                if (value == null) {
                    throw tokens.MalformedSql("Expected a value but found [" + tokens.LookaheadToken2() + "].");
                }
                row.add(value);
            } while (ExpressionUtils.skip(tokens, ","));
            tokens.EnsureNextToken(")");
            // Rows are checked only when a column list was given: with (a, b), VALUES (1, 2), (3)
            // fails on the second row; without a list, rows of any length are taken.
            if (names.size() > 0 && row.size() != names.size()) {
                throw tokens.MalformedSql("SQL column count does not match.");
            }
            values.add(row.toArray(new SqlExpression[0]));
        } while (ExpressionUtils.skip(tokens, ","));
        SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
        for (int i = 0; i < names.size(); i++) {
            // Each listed column gets the expression at its position in the first row; later rows
            // live only in values, and with no column list nothing is added.
            columns.add(new SqlGeneralColumn(names.get(i).getTable(), names.get(i).getColumnName(), values.get(0)[i]));
        }
        setColumns(columns);
    }

    public SqlCollection<SqlExpression[]> getValues() {
        return values;
    }

    public void setValues(SqlCollection<SqlExpression[]> values) {
        // Null becomes an empty collection so getValues can always be iterated.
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
        // Rows go into a fresh collection sized to the source, each row and the source query
        // copied, so the two statements never share one row list.
        values = new SqlCollection<SqlExpression[]>(o.values.size());
        for (SqlExpression[] row : o.values)
            values.add(SqlExpression.copy(row));
        select = SqlExpression.copy(o.select);
    }
}
