/*
 * An INSERT statement whose parsing and fields all come from SqlXsertStatement; this class adds
 * only its own type and a clone that returns an SqlInsertStatement.
 */
package cdata.sql;

/** INSERT INTO t [(columns)] VALUES (...), ... | query. */
public class SqlInsertStatement extends SqlXsertStatement {

    public SqlInsertStatement(Dialect dialect) {
        super(dialect);
    }

    /** Parses INSERT [INTO] table [(columns)] VALUES (row), ... | query. */
    public SqlInsertStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(tokens, dialect);
    }

    @Override
    public Object clone() {
        SqlInsertStatement clone = new SqlInsertStatement(null);
        clone.copyFrom(this);
        return clone;
    }
}
