/*
 * Replaces GROUP BY or ORDER BY items, as options chooses, with the alias of a matching select
 * item.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * Writes the GROUP BY (ReplaceByAliasInGroupBy) or ORDER BY (ReplaceByAliasInOrderBy) items that
 * repeat an aliased select item as its alias: SELECT a + 1 AS n ... ORDER BY a + 1 becomes ORDER BY n.
 */
final class ReplaceByAliasNormalizer extends SelectNormalizer {

  ReplaceByAliasNormalizer(IDataMetadata metadata, List<Exception> errors, NormalizationOptions clause) {
    super(clause, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    mapClause(select, options == NormalizationOptions.ReplaceByAliasInGroupBy, e -> {
      for (SqlColumn c : select.getColumns())
        if (c.hasAlias() && text(body(c)).equals(text(e)))
          return new SqlGeneralColumn(c.getAlias());
      return e;
    });
  }
}
