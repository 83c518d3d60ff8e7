/*
 * A plain column reference with an optional owning table, alias and value. All constructors route
 * to the last one and set hasAlias exactly when the alias is non-null, except where the full
 * constructor is called directly. The column also carries source metadata attached after
 * construction, and clone shares that metadata rather than copying it.
 */
package cdata.sql;

/** A plain column reference [table.]name [AS alias], optionally carrying a value. */
public class SqlGeneralColumn extends SqlColumn {
    private SqlColumnMeta metadata;

    public SqlGeneralColumn(String name) {
        this(null, name, null, null, false);
    }

    public SqlGeneralColumn(String name, String alias) {
        this(null, name, alias, null, alias != null);
    }

    public SqlGeneralColumn(String name, SqlExpression value) {
        this(null, name, null, value, false);
    }

    /** The third argument names the owning table. */
    public SqlGeneralColumn(String name, String alias, String tableName) {
        // A table name is wrapped in a SqlTable built from that name, and a null name leaves the
        // column unqualified.
        this(tableName == null ? null : new SqlTable(tableName), name, alias, null, alias != null);
    }

    public SqlGeneralColumn(SqlTable table, String name) {
        this(table, name, null, null, false);
    }

    public SqlGeneralColumn(SqlTable table, String name, String alias) {
        this(table, name, alias, null, alias != null);
    }

    public SqlGeneralColumn(SqlTable table, String name, SqlExpression value) {
        this(table, name, null, value, false);
    }

    public SqlGeneralColumn(SqlTable table, String name, String alias, SqlExpression value) {
        this(table, name, alias, value, alias != null);
    }

    /**
     * This is the only constructor that lets hasAlias differ from whether alias is non-null.
     */
    public SqlGeneralColumn(SqlTable table, String name, String alias, SqlExpression value, boolean hasAlias) {
        super(table, name, alias, value, hasAlias);
    }

    /** Source metadata resolved for the column, or null. */
    public SqlColumnMeta getMetadata() {
        return metadata;
    }

    public void setMetadata(SqlColumnMeta metadata) {
        this.metadata = metadata;
    }

    @Override
    protected void copyFrom(SqlExpression other) {
        super.copyFrom(other);
        // The metadata object is shared by reference between the column and its clone, not
        // deep-copied.
        metadata = ((SqlGeneralColumn) other).metadata;
    }

    @Override
    public Object clone() {
        // The cast selects the single-name constructor among the overloads whose first parameter
        // can take null.
        SqlGeneralColumn clone = new SqlGeneralColumn((String) null);
        clone.copyFrom(this);
        return clone;
    }
}
