package cdata.sql;

/** UPSERT INTO t [(columns)] VALUES (...), ... | query. */
public class SqlUpsertStatement extends SqlXsertStatement {

    public SqlUpsertStatement(Dialect dialect) {
        super(dialect);
    }

    @Override
    public Object clone() {
        SqlUpsertStatement clone = new SqlUpsertStatement(null);
        clone.copyFrom(this);
        return clone;
    }
}
