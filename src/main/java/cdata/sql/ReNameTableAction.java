package cdata.sql;

/** RENAME TO new name. getTableTo(SqlTable) sets the new name's table (its callers use it so). */
public class ReNameTableAction extends AlterTableAction {
    private SqlTable nameToTable;

    public ReNameTableAction(SqlTable nameToTable) {
        super(null);
        this.nameToTable = nameToTable;
    }

    public SqlTable getNameToTable() {
        return nameToTable;
    }

    public void getTableTo(SqlTable table) {
        this.nameToTable = table;
    }

    @Override
    public Object clone() {
        ReNameTableAction clone = (ReNameTableAction) super.clone();
        clone.nameToTable = SqlExpression.copy(nameToTable);
        return clone;
    }
}
