/*
 * SelectNormalizer pass for NormalizationOptions.EmptyGroupBy. It turns a grouping that only
 * removes duplicate rows into DISTINCT by comparing the grouped and selected expressions as text.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSelectStatement;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Writes a GROUP BY that groups no aggregate, and whose items are the select list's, as DISTINCT:
 * SELECT a, b FROM t GROUP BY a, b becomes SELECT DISTINCT a, b FROM t.
 */
final class EmptyGroupByNormalizer extends SelectNormalizer {

  EmptyGroupByNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.EmptyGroupBy, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // A HAVING clause or any aggregate means the grouping does more than remove duplicates, so the
    // select is left unchanged.
    if (select.getGroupBy().isEmpty() || select.getHavingClause() != null || hasAggregate(select.getColumns()))
      return;
    // These are sets of text, so order and repeats are ignored: GROUP BY b, a, a still matches
    // SELECT a, b.
    Set<String> selected = new TreeSet<>(), grouped = new TreeSet<>();
    for (SqlColumn c : select.getColumns())
      selected.add(text(body(c)));
    for (SqlExpression g : select.getGroupBy())
      grouped.add(text(g));
    // The sets must be equal both ways: grouping on a column that is not selected keeps GROUP BY.
    if (selected.equals(grouped)) {
      select.setGroupByClause(null, false);
      select.setDistinct(true);
    }
  }
}
