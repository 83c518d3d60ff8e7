/*
 * Substitutes the item bodies for alias references in one clause, GROUP BY or ORDER BY, as options
 * chooses. aliased is also used by ReplaceAliasInProjectionNormalizer.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/**
 * Writes the references to select item aliases in GROUP BY (ReplaceAliasInGroupBy) or ORDER BY
 * (ReplaceAliasInOrderBy) as what the items stand for: SELECT a + 1 AS n ... ORDER BY n becomes
 * ORDER BY a + 1.
 */
final class ReplaceAliasNormalizer extends SelectNormalizer {

  ReplaceAliasNormalizer(IDataMetadata metadata, List<Exception> errors, NormalizationOptions clause) {
    super(clause, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // true maps GROUP BY; any other option maps ORDER BY.
    mapClause(select, options == NormalizationOptions.ReplaceAliasInGroupBy, e -> map(e, n -> {
      SqlColumn c = aliased(select.getColumns(), n);
      return c == null ? n : body(c);
    }));
  }

  /**
   * The item of columns whose alias the unqualified column reference e names, unless the item is
   * a column of that same name; null for none.
   */
  static SqlColumn aliased(List<SqlColumn> columns, SqlExpression e) {
    // Only unqualified plain column references can name an alias; t.n and * never do.
    if (!(e instanceof SqlGeneralColumn) || e instanceof SqlWildcardColumn || ((SqlColumn) e).getTable() != null)
      return null;
    // Matching ignores case and the first match wins. An item such as name AS NAME is skipped,
    // because its alias is just its own column name and substituting it would change nothing.
    for (SqlColumn c : columns)
      if (c.hasAlias() && c.getAlias().equalsIgnoreCase(((SqlColumn) e).getColumnName())
          && !(c instanceof SqlGeneralColumn && c.getAlias().equalsIgnoreCase(c.getColumnName())))
        return c;
    return null;
  }
}
