/*
 * Runs as the PredictTrue normalization step: for both the WHERE and HAVING conditions it splits
 * the AND chain into conjuncts, removes those that are always true and joins the rest back
 * together.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValueType;

import java.util.List;

/** Drops the WHERE and HAVING conjuncts that are true whatever the row: WHERE 1 = 1 AND a = 2 becomes WHERE a = 2. */
final class PredictTrueNormalizer extends SelectNormalizer {

  PredictTrueNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.PredictTrue, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    select.setCriteria(dropTrue(select.getCriteria()));
    select.setHavingClause(dropTrue(select.getHavingClause()));
  }

  private static SqlConditionNode dropTrue(SqlConditionNode condition) {
    List<SqlExpression> parts = conjuncts(condition);
    // A conjunct is removed only when it evaluates without row data, is not NULL and is true; 1 =
    // 0 or a NULL result stays, so a false part is never dropped.
    parts.removeIf(p -> p.isEvaluatable() && p.evaluate().getValueType() != SqlValueType.NULL && p.evaluate().getValueAsBool(false));
    return and(parts);
  }
}
