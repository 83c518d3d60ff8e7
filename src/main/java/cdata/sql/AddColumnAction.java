/*
 * Holds an ALTER TABLE add action: the column definitions go to the base class, and two flags
 * record the optional keywords.
 */
package cdata.sql;

/** ADD [COLUMN] [IF NOT EXISTS] column definitions. */
public class AddColumnAction extends AlterTableAction {
    /**
     * True when COLUMN was written after ADD.
     */
    private final boolean columnKeyword;
    private final boolean ifNotExists;

    public AddColumnAction(SqlCollection<SqlColumnDefinition> columns, boolean columnKeyword, boolean ifNotExists) {
        super(columns);
        this.columnKeyword = columnKeyword;
        this.ifNotExists = ifNotExists;
    }

    public boolean hasColumnKeyword() {
        return columnKeyword;
    }

    public boolean isIfNotExists() {
        return ifNotExists;
    }
}
