/*
 * Represents a bare COMMIT statement. Parsing accepts the COMMIT keyword and nothing after it, and
 * visiting does nothing.
 */
package cdata.sql;

import GarviTia.Messages;

public class SqlCommitStatement extends SqlStatement
{
    public SqlCommitStatement(Dialect dialect) {
        super(dialect);
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {

    }

    public SqlCommitStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.EnsureNextIdentifier("COMMIT");

        // Any token after COMMIT fails the parse: "COMMIT WORK" is rejected on WORK.
        SqlToken last = tokens.NextToken();
        if (!last.IsEmpty())
            throw Messages.createException("QueryException", "Unexpected token encountered: [{0}].", new Object[]{last.Value});
    }



    @Override
    public Object clone() {
        // Creates the copy with a null dialect, then fills it through copyFrom.
        SqlCommitStatement clone = new SqlCommitStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
    }
}
