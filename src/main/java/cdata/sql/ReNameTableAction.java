/*
 * Holds the target table of a RENAME TO action; SqlBuilder prints it as a full table reference, so
 * catalog and schema parts are kept.
 */
package cdata.sql;

/** RENAME TO new name. */
public class ReNameTableAction extends AlterTableAction {
    private SqlTable nameToTable;

    public ReNameTableAction(SqlTable nameToTable) {
        super(null);
        this.nameToTable = nameToTable;
    }

    public SqlTable getNameToTable() {
        return nameToTable;
    }

    public void setNameToTable(SqlTable table) {
        this.nameToTable = table;
    }

    @Override
    public Object clone() {
        ReNameTableAction clone = (ReNameTableAction) super.clone();
        // The target table is replaced with what SqlExpression.copy returns, instead of staying as
        // super.clone left it.
        clone.nameToTable = SqlExpression.copy(nameToTable);
        return clone;
    }
}
