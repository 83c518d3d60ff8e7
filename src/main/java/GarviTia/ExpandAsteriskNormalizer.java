/*
 * SelectNormalizer pass for NormalizationOptions.ExpandAsterisk. normalizeSelect rebuilds the
 * select list, replacing each wildcard with what expand returns. expand walks the leaf tables,
 * filters them by the wildcard's qualifier, and gets each table's column names from names. Those
 * come from a nested select's output names or from the metadata columns.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces * and t.* by the qualified columns of the tables: a table's from the metadata, a derived
 * table's from the names of its select list. A wildcard over a table whose columns are not known
 * stays.
 */
final class ExpandAsteriskNormalizer extends SelectNormalizer {

  ExpandAsteriskNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ExpandAsterisk, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) throws Exception {
    // A select without a wildcard is left untouched, and its column list is not rebuilt.
    if (!select.isAsteriskQuery())
      return;
    SqlCollection<SqlColumn> columns = new SqlCollection<>();
    for (SqlColumn c : select.getColumns()) {
      List<SqlColumn> expanded = c instanceof SqlWildcardColumn ? expand(c, select) : null;
      if (expanded == null)
        columns.add(c);
      else
        columns.addAll(expanded);
    }
    select.setColumns(columns);
  }

  /** The columns star stands for; null when a table's columns are not known. */
  private List<SqlColumn> expand(SqlColumn star, SqlSelectStatement select) throws Exception {
    List<SqlColumn> columns = new ArrayList<>();
    for (SqlTable t : leaves(select)) {
      // A qualified wildcard keeps only the table whose valid name matches, ignoring case: in
      // SELECT b.* FROM a JOIN b, only b's columns are added.
      if (star.getTable() != null && !star.getTable().getName().equalsIgnoreCase(t.getValidName()))
        continue;
      List<String> names = names(t);
      // One unknown table abandons the whole expansion, so a bare * over a known and an unknown
      // table stays *.
      if (names == null)
        return null;
      names.forEach(n -> columns.add(new SqlGeneralColumn(qualifier(t), n)));
    }
    // No matching table also keeps the wildcard, as with c.* when no table is named c.
    return columns.isEmpty() ? null : columns;
  }

  private List<String> names(SqlTable t) throws Exception {
    List<String> names = new ArrayList<>();
    if (t.isNestedQueryTable()) {
      for (SqlColumn c : t.getQuery().getColumns())
        names.add(outputName(c));
    } else {
      ColumnInfo[] columns = columnsOf(t);
      if (columns == null)
        return null;
      for (ColumnInfo column : columns)
        names.add(column.getColumnName());
    }
    // A single null name, from outputName or from the metadata, keeps the wildcard as written.
    return names.contains(null) ? null : names;
  }
}
