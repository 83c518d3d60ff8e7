package cdata.sql;

/** DROP kind [IF EXISTS] name; the kind defaults to TABLE. */
public class SqlDropStatement extends SqlStatement {
    private String targetType = "TABLE";
    private boolean ifExists;

    public SqlDropStatement(Dialect dialect) {
        super(dialect);
    }

    public String dropTargetType() {
        return targetType;
    }

    public void setDropTargetType(String targetType) {
        this.targetType = targetType;
    }

    public boolean isIfExists() {
        return ifExists;
    }

    public void setIfExists(boolean ifExists) {
        this.ifExists = ifExists;
    }

    @Override
    public Object clone() {
        SqlDropStatement clone = new SqlDropStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        targetType = ((SqlDropStatement) other).targetType;
        ifExists = ((SqlDropStatement) other).ifExists;
    }
}
