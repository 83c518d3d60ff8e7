/*
 * A SELECT statement that also records an INTO target table; clone reuses the SELECT copy and then
 * clones the target.
 */
package cdata.sql;

/** SELECT ... INTO target ... */
public class SqlSelectIntoStatement extends SqlSelectStatement {
    /**
     * This is null until setIntoTable is called, and clone keeps it null in that case.
     */
    private SqlTable intoTable;

    public SqlSelectIntoStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlTable getIntoTable() {
        return intoTable;
    }

    public void setIntoTable(SqlTable intoTable) {
        this.intoTable = intoTable;
    }

    @Override
    public Object clone() {
        SqlSelectIntoStatement clone = new SqlSelectIntoStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        intoTable = SqlExpression.copy(((SqlSelectIntoStatement) other).intoTable);
    }
}
