/*
 * Base for the ALTER TABLE actions: it owns their column definitions, which are never null, and
 * clones them along with the action.
 */
package cdata.sql;

/** The action of an ALTER TABLE, with its column definitions. */
public abstract class AlterTableAction implements ISqlCloneable, Cloneable {
    private SqlCollection<SqlColumnDefinition> columnDefinitions;

    protected AlterTableAction(SqlCollection<SqlColumnDefinition> columnDefinitions) {
        setColumnDefinitions(columnDefinitions);
    }

    public SqlCollection<SqlColumnDefinition> getColumnDefinitions() {
        return columnDefinitions;
    }

    public void setColumnDefinitions(SqlCollection<SqlColumnDefinition> columnDefinitions) {
        // A null argument becomes an empty collection, so callers can iterate without a null
        // check.
        this.columnDefinitions = columnDefinitions == null ? new SqlCollection<SqlColumnDefinition>() : columnDefinitions;
    }

    /** Copies the action; the column definitions are cloned. */
    @Override
    public Object clone() {
        try {
            AlterTableAction clone = (AlterTableAction) super.clone();
            // super.clone leaves this field pointing at the original's collection, so it is
            // replaced with the result of SqlExpression.copy.
            clone.columnDefinitions = SqlExpression.copy(columnDefinitions);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
