/*
 * Rewrites comparisons that have a subquery on exactly one side into a SqlConditionInSelect.
 * quantify recurses only through SqlCondition nodes. Any other node is examined as a single
 * comparison or returned unchanged.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSubQueryExpression;

import java.util.List;

/**
 * Turns a WHERE or HAVING comparison with a scalar subquery, x op (SELECT ...), into x IN
 * (SELECT ...) for = and x op ANY (SELECT ...) otherwise. Both keep the same rows, the subquery
 * giving at most one; under NOT they differ, so comparisons there stay.
 */
final class CriteriaWithSubQueryNormalizer extends SelectNormalizer {

  CriteriaWithSubQueryNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.CriteriaWithSubQuery, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // A null WHERE or HAVING comes back from quantify as null, since it is neither a condition nor
    // a criteria.
    select.setCriteria((SqlConditionNode) quantify(select.getCriteria()));
    select.setHavingClause((SqlConditionNode) quantify(select.getHavingClause()));
  }

  private static SqlExpression quantify(SqlExpression e) {
    if (e instanceof SqlCondition) {
      SqlCondition c = (SqlCondition) e;
      SqlExpression left = quantify(c.getLeft()), right = quantify(c.getRight());
      // The original node is kept when neither side changed, so an untouched tree stays the same
      // objects.
      return left == c.getLeft() && right == c.getRight() ? e : new SqlCondition(left, c.getLogicOp(), right);
    }
    if (!(e instanceof SqlCriteria) || ((SqlCriteria) e).getOperator().ordinal() > ComparisonType.SMALLER_EQUAL.ordinal())
      return e;
    SqlCriteria c = (SqlCriteria) e;
    // With the subquery on the left the sides swap and the operator mirrors, so (SELECT ...) < x
    // becomes x > ANY (SELECT ...).
    boolean flip = c.getLeft() instanceof SqlSubQueryExpression;
    SqlExpression value = flip ? c.getRight() : c.getLeft(), query = flip ? c.getLeft() : c.getRight();
    ComparisonType op = flip ? CriteriaNormalizer.mirror(c.getOperator()) : c.getOperator();
    // A comparison of two subqueries, or one with no subquery, is left unchanged.
    if (!(query instanceof SqlSubQueryExpression) || value instanceof SqlSubQueryExpression)
      return e;
    // false is the isAll argument, so the result is an ANY comparison; only = becomes IN, e.g. x =
    // (SELECT max(y) FROM t) becomes x IN (SELECT max(y) FROM t).
    return new SqlConditionInSelect(value, ((SqlSubQueryExpression) query).getQuery(), false,
        op == ComparisonType.EQUAL ? ComparisonType.IN : op);
  }
}
