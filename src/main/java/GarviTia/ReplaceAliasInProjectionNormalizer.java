/*
 * Rebuilds the select list item by item, replacing references to earlier aliases with those items'
 * bodies.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * Writes the references a select item makes to the alias of an earlier item as what that item
 * stands for: SELECT a + 1 AS n, n * 2 AS m becomes SELECT a + 1 AS n, (a + 1) * 2 AS m. An item
 * that is only such a reference stays.
 */
final class ReplaceAliasInProjectionNormalizer extends SelectNormalizer {

  ReplaceAliasInProjectionNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ReplaceAliasInProjection, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // The new list grows in order, so aliased sees only earlier items and a later alias is never
    // substituted. In SELECT a AS n, n AS m the second item, being the reference itself (n == c),
    // stays n.
    SqlCollection<SqlColumn> columns = new SqlCollection<>();
    for (SqlColumn c : select.getColumns())
      columns.add(asColumn(map(c, n -> {
        SqlColumn earlier = ReplaceAliasNormalizer.aliased(columns, n);
        return earlier == null || n == c ? n : body(earlier);
      }), c.getAlias()));
    select.setColumns(columns);
  }
}
