/*
 * For each select it is given, passes every column through mapColumns and gets back either the
 * same column or a CASE formula built around its condition.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.List;

/**
 * Wraps a condition used as a select item's value in CASE: SELECT a > 1 AS big becomes SELECT
 * CASE WHEN a > 1 THEN 1 WHEN NOT (a > 1) THEN 0 END AS big, which is NULL where the condition is
 * unknown.
 */
final class WrapSubExprNormalizer extends SelectNormalizer {

  WrapSubExprNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.WrapSubExpr, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    mapColumns(select, c -> {
      // Only an EXPR formula, its name compared ignoring case, with exactly one parameter is
      // considered. Anything else gives null here and is kept as it is.
      SqlExpression value = c instanceof SqlFormulaColumn && "EXPR".equalsIgnoreCase(c.getColumnName())
          && ((SqlFormulaColumn) c).getParameters().size() == 1 ? ((SqlFormulaColumn) c).getParameters().get(0) : null;
      // The same condition object is used twice, in the first WHEN and inside the NOT. The alias
      // and hasAlias carry over to the new column.
      return value instanceof SqlConditionNode ? new SqlFormulaColumn("CASE", c.getAlias(), list(null, value,
          new SqlValueExpression(SqlValueType.NUMBER, "1"), new SqlConditionNot(value), new SqlValueExpression(SqlValueType.NUMBER, "0")),
          c.hasAlias(), null) : c;
    });
  }
}
