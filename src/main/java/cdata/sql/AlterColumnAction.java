/*
 * Adds no state; its column definitions live in AlterTableAction.
 */
package cdata.sql;

/** ALTER COLUMN definition. */
public class AlterColumnAction extends AlterTableAction {

    public AlterColumnAction(SqlCollection<SqlColumnDefinition> columns) {
        super(columns);
    }
}
