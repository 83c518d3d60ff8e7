/*
 * A select-list star column whose name is always *, optionally tied to a table; clone starts from
 * a bare * and takes its state through copyFrom.
 */
package cdata.sql;

/** * or table.* in a select list; the table is null for a bare *. */
public class SqlWildcardColumn extends SqlGeneralColumn {

    public SqlWildcardColumn() {
        this(null);
    }

    public SqlWildcardColumn(SqlTable table) {
        super(table, "*");
    }

    @Override
    public Object clone() {
        SqlWildcardColumn clone = new SqlWildcardColumn();
        clone.copyFrom(this);
        return clone;
    }
}
