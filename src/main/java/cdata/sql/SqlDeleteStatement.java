/*
 * Parses and holds a DELETE or GETDELETED statement. The tokenizer constructor consumes the
 * keyword, an optional FROM and the target table, then either a WHERE EXISTS SELECT subquery or an
 * ordinary WHERE clause. The subquery's parameters are merged into the statement's own list, and
 * both accept and clone reach into the subquery.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

/** DELETE [FROM] t [WHERE ...]; select holds the query of DELETE FROM t WHERE EXISTS SELECT ... */
public class SqlDeleteStatement extends SqlStatement {
    private SqlQueryStatement select;

    public SqlDeleteStatement(Dialect dialect) {
        super(dialect);
    }

    /**
     * Parses DELETE [FROM] t [WHERE condition], and GETDELETED FROM t [WHERE condition]. In the
     * form WHERE EXISTS SELECT ... (no parentheses) the query goes to getSelect, not the criteria.
     */
    public SqlDeleteStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.NextToken(); // DELETE or GETDELETED, recognised by the caller
        if (tokens.LookaheadToken2().equals("FROM")) {
            tokens.NextToken();
        }
        SqlTable parsed = ExpressionUtils.parseTargetTable(tokens, dialect);
        // The target is rebuilt from the parsed catalog, schema and name, with the name passed
        // again as the last argument.
        setTable(new SqlTable(parsed.getCatalog(), parsed.getSchema(), parsed.getName(), parsed.getName()));
        // This only looks ahead and consumes nothing, so WHERE EXISTS (SELECT ...) has '(' as its
        // third token and takes the plain WHERE path below.
        if (tokens.LookaheadToken2().equals("WHERE") && tokens.LookaheadToken(1).equals("EXISTS")
                && tokens.LookaheadToken(2).equals("SELECT")) {
            // These calls consume WHERE and EXISTS, which leaves SELECT as the next token for the
            // query parser.
            tokens.NextToken();
            tokens.NextToken();
            select = ExpressionUtils.parseQuery(tokens, dialect);
            // The subquery's parameters are appended so that the statement's parameter list also
            // holds the placeholders inside the EXISTS query.
            getParameterList().addAll(select.getParameterList());
        } else {
            setCriteria(ExpressionUtils.parseWhereClause(tokens, this));
        }
    }

    public SqlQueryStatement getSelect() {
        return select;
    }

    public void setSelect(SqlQueryStatement select) {
        this.select = select;
    }

    /** Visits the statement, its table, condition nodes, then the EXISTS query. */
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        super.accept(visitor);
        visitCondition(visitor, getCriteria());
        if (select != null)
            select.accept(visitor);
    }

    @Override
    public Object clone() {
        // The dialect-only constructor avoids parsing, and copyFrom then brings over the fields.
        SqlDeleteStatement clone = new SqlDeleteStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        // The subquery is copied through its clone, so the clone and the original do not share it.
        select = SqlExpression.copy(((SqlDeleteStatement) other).select);
    }
}
