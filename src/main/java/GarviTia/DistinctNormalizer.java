/*
 * Runs only on DISTINCT selects that have no GROUP BY. It gives up as soon as a column is not a
 * general column or is a wildcard; otherwise it moves every column's expression into a new GROUP
 * BY and clears DISTINCT.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/** Writes DISTINCT over plain columns as GROUP BY: SELECT DISTINCT a, b becomes SELECT a, b GROUP BY a, b. */
final class DistinctNormalizer extends SelectNormalizer {

  DistinctNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.Distinct, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    if (!select.isDistinct() || !select.getGroupBy().isEmpty())
      return;
    SqlCollection<SqlExpression> groupBy = new SqlCollection<>();
    for (SqlColumn c : select.getColumns()) {
      if (!(c instanceof SqlGeneralColumn) || c instanceof SqlWildcardColumn)
        return;
      groupBy.add(body(c));
    }
    select.setDistinct(false);
    select.setGroupByClause(groupBy, false);
  }
}
