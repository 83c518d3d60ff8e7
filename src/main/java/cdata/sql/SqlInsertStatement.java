package cdata.sql;

/** INSERT INTO t [(columns)] VALUES (...), ... | query. */
public class SqlInsertStatement extends SqlXsertStatement {

    public SqlInsertStatement(Dialect dialect) {
        super(dialect);
    }

    @Override
    public Object clone() {
        SqlInsertStatement clone = new SqlInsertStatement(null);
        clone.copyFrom(this);
        return clone;
    }
}
