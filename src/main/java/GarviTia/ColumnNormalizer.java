/*
 * A SqlModifier that rewrites only the one select list it was built with and passes every other
 * collection to the default handling. In that list, an item gets an alias when its normalized name
 * differs from its own. outputNames computes the names in two passes over a case-insensitive set
 * of names already in use.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlWildcardColumn;

import java.util.Set;
import java.util.TreeSet;

/**
 * Names each item of a select list once, so that each column of the source's result is found by
 * its name (ColumnEvaluator): an item without a name gets its function's name or EXPR, and a name
 * given twice gets a number (a.id, b.id becomes a.id, b.id AS id1).
 */
public class ColumnNormalizer extends SqlModifier {
  private final SqlCollection<SqlColumn> columns;

  public ColumnNormalizer(SqlCollection<SqlColumn> columns) {
    this.columns = columns;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> SqlCollection<T> modifyCollection(SqlCollection<T> list) throws Exception {
    if (list != columns) {
      return super.modifyCollection(list);
    }
    String[] names = outputNames(columns);
    SqlCollection<SqlColumn> named = new SqlCollection<>();
    boolean changed = false;
    for (int i = 0; i < names.length; i++) {
      SqlColumn c = columns.get(i);
      // Only items whose computed name is non-null and different are renamed; when none is
      // renamed, the very same list is returned.
      boolean rename = names[i] != null && !names[i].equals(SelectNormalizer.outputName(c));
      named.add(rename ? SelectNormalizer.withAlias(c, names[i]) : c);
      changed |= rename;
    }
    return changed ? (SqlCollection<T>) named : list;
  }

  /** The name each item of the list has once normalized; null for a wildcard. */
  static String[] outputNames(SqlCollection<SqlColumn> columns) {
    String[] names = new String[columns.size()];
    Set<String> taken = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (SqlColumn c : columns)
      if (SelectNormalizer.outputName(c) != null)
        taken.add(SelectNormalizer.outputName(c));
    for (int i = 0; i < names.length; i++) {
      SqlColumn c = columns.get(i);
      // Nameless items get their function name or EXPR, made unique against all existing names;
      // wildcards stay null.
      if (SelectNormalizer.outputName(c) == null && !(c instanceof SqlWildcardColumn))
        names[i] = SelectNormalizer.unique(taken, c instanceof SqlFormulaColumn ? SelectNormalizer.functionName(c) : "EXPR");
    }
    Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (int i = 0; i < names.length; i++) {
      String name = SelectNormalizer.outputName(columns.get(i));
      if (name != null)
        names[i] = seen.add(name) ? name : SelectNormalizer.unique(taken, name);
    }
    return names;
  }
}
