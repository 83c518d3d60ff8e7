/*
 * Hooks into SqlModifier's collection walk: only the parser's own select-list collection, matched
 * by identity, is rebuilt, and every other collection goes to the base. The rebuilt list keeps the
 * items runsAtSource accepts, then appends the plain columns that the dropped items read.
 */
package GarviTia;

import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlWildcardColumn;

/**
 * Takes out of the select list each item that calls a function the source does not run (a
 * client-only function such as DAYOFWEEK) and selects in its place the columns it reads, after
 * the other items, so that ColumnEvaluator computes it from the returned rows. A list with a
 * wildcard reads those columns already; a list left empty selects *.
 */
public class FunctionNormalizer extends SqlModifier {
  private final IFunctionResolver resolver;
  private final SqlParser query;

  public FunctionNormalizer(IFunctionResolver resolver, SqlParser query) {
    this.resolver = resolver;
    this.query = query;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> SqlCollection<T> modifyCollection(SqlCollection<T> list) throws Exception {
    SqlCollection<SqlColumn> columns = query.getSelect().getColumns();
    if (list != columns) {
      return super.modifyCollection(list);
    }
    SqlCollection<SqlColumn> kept = new SqlCollection<>();
    SqlCollection<SqlColumn> read = new SqlCollection<>();
    boolean wildcard = false;
    for (SqlColumn c : columns) {
      wildcard |= c instanceof SqlWildcardColumn;
      if (runsAtSource(c)) {
        kept.add(c);
        continue;
      }
      for (SqlExpression n : SelectNormalizer.nodes(c))
        if (n instanceof SqlGeneralColumn && !(n instanceof SqlWildcardColumn))
          read.add((SqlColumn) n);
    }
    if (kept.size() == columns.size()) {
      return list;
    }
    // Example: SELECT Id, DAYOFWEEK(Created), with DAYOFWEEK not run at the source, keeps Id and
    // appends Created, giving Id, Created. A column already selected under its own name is not
    // added twice, and with a wildcard nothing is added.
    for (SqlColumn c : read)
      if (!wildcard && !selects(kept, c.getColumnName()))
        kept.add(SelectNormalizer.withAlias(c, null));
    // Every item was dropped and none read a column, as with a lone call that has no column
    // arguments; * ensures the list is never empty.
    if (kept.isEmpty())
      kept.add(new SqlWildcardColumn());
    return (SqlCollection<T>) kept;
  }

  /** Whether the source runs every function the item calls. */
  private boolean runsAtSource(SqlColumn item) throws Exception {
    for (SqlExpression n : SelectNormalizer.nodes(item)) {
      if (n instanceof SqlFormulaColumn) {
        // A function the resolver does not know counts as not run at the source, and an item with
        // no function call is kept.
        IFunction f = resolver.lookup(((SqlColumn) n).getColumnName(), 2, null);
        if (f == null || !f.isServerSideFunction())
          return false;
      }
    }
    return true;
  }

  /** Whether a plain item of the list gives the column under its own name. */
  private static boolean selects(SqlCollection<SqlColumn> items, String name) {
    for (SqlColumn c : items)
      if (c instanceof SqlGeneralColumn && StringUtils2.namesEqual(c.getColumnName(), name)
          && StringUtils2.namesEqual(SelectNormalizer.outputName(c), name))
        return true;
    return false;
  }
}
