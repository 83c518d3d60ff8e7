/*
 * Parses ALTER VIEW into the view as table, an optional column list and the defining query,
 * reading tokens strictly in that order. clone and copyFrom repeat the base statement copy and
 * then replace the view query.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

/** ALTER VIEW v [(columns)] AS query. */
public class SqlAlterViewStatement extends SqlStatement {
    private SqlQueryStatement viewQuery;

    public SqlAlterViewStatement(Dialect dialect) {
        super(dialect);
    }

    /** Parses ALTER VIEW v [(columns)] AS query. */
    public SqlAlterViewStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.EnsureNextIdentifier("ALTER");
        tokens.EnsureNextIdentifier("VIEW");
        setTable(ExpressionUtils.parseTableReference(tokens, dialect));
        // The column list is optional and only taken when an opening parenthesis follows the view
        // name; it must be closed before AS.
        if (tokens.LookaheadToken2().equals(SqlToken.Open)) {
            tokens.NextToken();
            setColumns(ExpressionUtils.parseColumnList(tokens, this));
            tokens.EnsureNextToken(SqlToken.Close.Value);
        }
        tokens.EnsureNextIdentifier("AS");
        // Everything after AS is handed to parseQuery, so the view body can be any query that
        // parser accepts.
        viewQuery = ExpressionUtils.parseQuery(tokens, dialect);
    }

    public SqlQueryStatement getViewQuery() {
        return viewQuery;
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
        // The query is replaced with what SqlExpression.copy returns rather than shared with the
        // source statement.
        viewQuery = SqlExpression.copy(((SqlAlterViewStatement) other).viewQuery);
    }
}
