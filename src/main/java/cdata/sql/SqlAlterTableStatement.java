package cdata.sql;

/** ALTER TABLE [IF EXISTS] t action. */
public class SqlAlterTableStatement extends SqlStatement {
    private boolean ifExists;
    private AlterTableAction alterTableAction;

    public SqlAlterTableStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlAlterTableStatement(boolean ifExists, AlterTableAction action) {
        super(null);
        this.ifExists = ifExists;
        this.alterTableAction = action;
    }

    public boolean isIfExists() {
        return ifExists;
    }

    public AlterTableAction getAlterTableAction() {
        return alterTableAction;
    }

    public void setAlterTableAction(AlterTableAction alterTableAction) {
        this.alterTableAction = alterTableAction;
    }

    @Override
    public Object clone() {
        SqlAlterTableStatement clone = new SqlAlterTableStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        SqlAlterTableStatement o = (SqlAlterTableStatement) other;
        ifExists = o.ifExists;
        alterTableAction = SqlExpression.copy(o.alterTableAction);
    }
}
