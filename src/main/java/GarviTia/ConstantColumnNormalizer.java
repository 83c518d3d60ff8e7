/*
 * Folds select items that can be computed without a row into literal columns, keeping each alias;
 * the column walk comes from SelectNormalizer, run under the ConstantColumn option.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValueExpression;

import java.util.List;

/** Computes the select items whose value needs no row: SELECT 1 + 2 AS n becomes SELECT 3 AS n. */
final class ConstantColumnNormalizer extends SelectNormalizer {

  ConstantColumnNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ConstantColumn, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // An item that is already a SqlConstantColumn is returned as it is, so literals are not
    // wrapped again.
    mapColumns(select, c -> c.isEvaluatable() && !(c instanceof SqlConstantColumn) ? asColumn(new SqlValueExpression(c.evaluate()), c.getAlias()) : c);
  }
}
