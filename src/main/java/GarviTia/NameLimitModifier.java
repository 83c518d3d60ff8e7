/*
 * Shortens the table names, and the column names if asked, in a statement to the longest name the
 * destination accepts, using the data access's truncateName. Each override lets the base modifier
 * handle nested parts first and rebuilds the node only when the shortened name differs, copying
 * every other attribute, aliases included.
 */
package GarviTia;

import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;

/**
 * Cuts the names of a statement to the destination's longest name (Oracle before 12c: 30
 * characters), as the data access truncates them: table names, and column names when asked.
 * Aliases stay.
 */
public class NameLimitModifier extends StatementModifier {
  private final BaseDataAccess access;
  private final int maxLength;
  private final boolean cutColumns;
  private final boolean cutTables;

  public NameLimitModifier(BaseDataAccess access, int maxLength, boolean cutColumns, boolean cutTables) {
    this.access = access;
    this.maxLength = maxLength;
    this.cutColumns = cutColumns;
    this.cutTables = cutTables;
  }

  @Override
  public SqlTable modifyTable(SqlTable table) throws Exception {
    // The base modifier runs first, so the shortened name is taken from the already modified
    // table.
    table = super.modifyTable(table);
    String name = table == null ? null : access.truncateName(table.getName(), maxLength);
    // When table cutting is off or truncateName gives back an equal name, the same table object is
    // returned.
    if (!cutTables || name == null || name.equals(table.getName()))
      return table;
    // The rebuilt table keeps its catalog, schema, alias, joins, subquery, function, apply and
    // pivot; only the name changes.
    return new SqlTable(table.getCatalog(), table.getSchema(), name, table.getAlias(), table.getJoin(), table.getNestedJoin(), table.getQuery(),
        table.getTableValueFunction(), table.getCrossApply(), table.getPivot());
  }

  @Override
  public SqlColumn modifyColumn(SqlColumn column) throws Exception {
    column = super.modifyColumn(column);
    // Only SqlGeneralColumn references get a shortened name; any other column kind is returned as
    // it came from the base modifier.
    String name = column instanceof SqlGeneralColumn ? access.truncateName(column.getColumnName(), maxLength) : null;
    if (!cutColumns || name == null || name.equals(column.getColumnName()))
      return column;
    // The rebuilt column keeps its table, alias, value expression and alias flag.
    return new SqlGeneralColumn(column.getTable(), name, column.getAlias(), column.getValueExpr(), column.hasAlias());
  }
}
