/*
 * Adds one flag to AlterTableAction, whether COLUMN followed DROP; the dropped columns are the
 * base class's definitions.
 */
package cdata.sql;

/** DROP [COLUMN] names; the definitions carry the column names. */
public class DropColumnAction extends AlterTableAction {
    private final boolean columnKeyword;

    public DropColumnAction(SqlCollection<SqlColumnDefinition> columns, boolean columnKeyword) {
        super(columns);
        this.columnKeyword = columnKeyword;
    }

    public boolean hasColumnKeyword() {
        return columnKeyword;
    }
}
