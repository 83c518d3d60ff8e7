/*
 * Removes DISTINCT when a single-table select without joins or GROUP BY lists every key column.
 * Key columns are only counted when they appear as plain column items.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Drops DISTINCT from a select over one table, without joins or GROUP BY, whose select list holds
 * every key column of the table as the metadata gives them: its rows are distinct already.
 */
final class RemoveDistinctNormalizer extends SelectNormalizer {

  RemoveDistinctNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.RemoveDistinctIfColumnUnique, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) throws Exception {
    SqlTable table = select.getTable();
    if (!select.isDistinct() || select.getTables().size() != 1 || table.hasJoin() || !select.getGroupBy().isEmpty())
      return;
    ColumnInfo[] columns = columnsOf(table);
    Set<String> selected = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (SqlColumn c : select.getColumns())
      if (c instanceof SqlGeneralColumn)
        selected.add(c.getColumnName());
    boolean keyed = false;
    // Null metadata counts as no columns, so keyed stays false and DISTINCT stays.
    for (ColumnInfo column : columns == null ? new ColumnInfo[0] : columns) {
      // One missing key keeps DISTINCT: with keys id and region, SELECT DISTINCT id, name keeps
      // it.
      if (column.getIsKey() && !selected.contains(column.getColumnName()))
        return;
      keyed |= column.getIsKey();
    }
    // A table without any key column keeps DISTINCT too.
    if (keyed)
      select.setDistinct(false);
  }
}
