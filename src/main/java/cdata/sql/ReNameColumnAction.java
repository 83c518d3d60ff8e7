/*
 * Holds the old and new column of a RENAME COLUMN action; SqlAlterTableStatement builds it from
 * two parsed columns and SqlBuilder prints only their names.
 */
package cdata.sql;

/** RENAME COLUMN from TO to. */
public class ReNameColumnAction extends AlterTableAction {
    private SqlGeneralColumn from;
    private SqlGeneralColumn to;

    public ReNameColumnAction(SqlGeneralColumn from, SqlGeneralColumn to) {
        super(null);
        this.from = from;
        this.to = to;
    }

    public SqlGeneralColumn getColumnFrom() {
        return from;
    }

    public SqlGeneralColumn getColumnTo() {
        return to;
    }

    @Override
    public Object clone() {
        ReNameColumnAction clone = (ReNameColumnAction) super.clone();
        // Both columns are replaced with what SqlExpression.copy returns, instead of staying as
        // super.clone left them.
        clone.from = SqlExpression.copy(from);
        clone.to = SqlExpression.copy(to);
        return clone;
    }
}
