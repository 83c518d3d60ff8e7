/*
 * Represents a stored-procedure CALL statement parsed from tokens. The constructor skips the CALL
 * keyword and reads the procedure name through the shared table parser. If an opening parenthesis
 * follows, it collects value-expression arguments until the closing parenthesis. The name is
 * stored both as a plain string and as a SqlTable, and visitors see only that table.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;
import GarviTia.Messages;
import GarviTia.StringUtils2;

public class SqlCallSPStatement extends SqlStatement
{
    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
    }


    public SqlCallSPStatement(Dialect dialect)
    {
        super(dialect);
    }

    /**
     * The name must be parsed before the arguments. The argument list is optional: with no '('
     * after the name, no arguments are parsed and no closing parenthesis is required.
     */
    public SqlCallSPStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.NextToken(); //Skip "CALL"
        parseProcedureName(tokens);
        if (tokens.LookaheadToken2().equals(SqlToken.Open.Value)) {
            tokens.NextToken(); //Skip past '('
            parseArguments(tokens);
        }
    }

    private void parseProcedureName(SqlTokenizer tokens) throws Exception {
        SqlTable procedureTable = ExpressionUtils.parseTable(tokens, dialect);
        // A name that is null or empty means the tokens ran out, so the statement is rejected.
        if(StringUtils2.isNullOrEmpty(procedureTable.getName()))
            throw tokens.MalformedSql(Messages.get("Expected stored procedure name but statement ended prematurely."));
        this.procedureName = procedureTable.getName();
        // Builds a new table from the parsed catalog and schema, passing the procedure name as
        // both of the last two arguments.
        this.procedureTable = new SqlTable(procedureTable.getCatalog(),procedureTable.getSchema(), procedureName, procedureName);
    }

    private void parseArguments(SqlTokenizer tokens) throws Exception {
        while (true) {
            // A null expression stops the loop. An empty one, as in "CALL p()", adds nothing. Any
            // non-value expression is rejected. For "CALL p(?, ?)" the loop adds two arguments,
            // then expects ')'.
            SqlExpression expression = ExpressionUtils.parseExpression(tokens, this);
            if (expression == null)
                break;
            if(!ExpressionUtils.isEmpty(expression)) {
                if (expression instanceof SqlValueExpression) {
                    arguments.add((SqlValueExpression) expression);
                } else
                    throw tokens.MalformedSql(Messages.format("Expected '?' but found: {0}.",
                            new Object[]{tokens.LastToken().Value}));
            }
            if (tokens.LookaheadToken2().equals(",")) {
                tokens.NextToken();
            } else {
                break;
            }
        }
        // Whichever way the loop ends, a ')' must come next or parsing fails.
        tokens.EnsureNextToken(SqlToken.Close.Value);
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // Only the procedure table is visited, not the arguments.
        procedureTable.accept(visitor);
    }

    public String getSPName() { return procedureName; }


    @Override
    public Object clone() {
        // Creates the copy with a null dialect, then fills it through copyFrom.
        SqlCallSPStatement clone = new SqlCallSPStatement(null);
        clone.copyFrom(this);
        return clone;
    }
}
