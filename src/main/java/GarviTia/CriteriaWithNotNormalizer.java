/*
 * Replaces each NOT that mapConditions finds with negate of its inner condition. negate recurses
 * into AND/OR by De Morgan's laws and flips comparisons through the OPPOSITES table. Whatever it
 * cannot flip is wrapped in a new NOT.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * Takes NOT into the conditions below it: NOT (a = 1 AND b < 2) becomes a <> 1 OR b >= 2, NOT x IN
 * (...) becomes x NOT IN (...), NOT NOT c becomes c. Each rewrite keeps the three-valued result;
 * a NOT over anything else (EXISTS, BETWEEN, ANY) stays.
 */
final class CriteriaWithNotNormalizer extends SelectNormalizer {

  /**
   * Pairs of opposite operators; opposite looks both ways, so BIGGER gives SMALLER_EQUAL and
   * SMALLER gives BIGGER_EQUAL, and an operator found in no pair gives null.
   */
  private static final ComparisonType[][] OPPOSITES = {
      { ComparisonType.EQUAL, ComparisonType.NOT_EQUAL }, { ComparisonType.BIGGER, ComparisonType.SMALLER_EQUAL },
      { ComparisonType.BIGGER_EQUAL, ComparisonType.SMALLER }, { ComparisonType.LIKE, ComparisonType.NOT_LIKE },
      { ComparisonType.IN, ComparisonType.NOT_IN }, { ComparisonType.IS_NULL, ComparisonType.IS_NOT_NULL } };

  CriteriaWithNotNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.CriteriaWithNot, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    mapConditions(select, e -> e instanceof SqlConditionNot ? negate(((SqlConditionNot) e).getCondition()) : e);
  }

  private static SqlExpression negate(SqlExpression e) {
    // A double negation cancels: the inner NOT's condition is returned with no further rewriting.
    if (e instanceof SqlConditionNot)
      return ((SqlConditionNot) e).getCondition();
    if (e instanceof SqlCondition) {
      SqlCondition c = (SqlCondition) e;
      // NOT (a AND b) becomes NOT a OR NOT b, each side negated recursively, so NOT (a = 1 AND NOT
      // b < 2) becomes a <> 1 OR b < 2.
      return new SqlCondition(negate(c.getLeft()), c.getLogicOp() == SqlLogicalOperator.And ? SqlLogicalOperator.Or : SqlLogicalOperator.And,
          negate(c.getRight()));
    }
    if (e instanceof SqlCriteria && opposite(((SqlCriteria) e).getOperator()) != null) {
      SqlCriteria c = (SqlCriteria) e;
      // Left, right, custom operator and escape carry over and only the operator changes, e.g. x
      // LIKE 'a%' becomes x NOT LIKE 'a%'.
      return new SqlCriteria(c.getLeft(), opposite(c.getOperator()), c.getCustomOp(), c.getRight(), c.getEscape());
    }
    // Operators declared before IN keep the NOT even when they have an opposite, because negating
    // a quantified comparison would also have to swap ANY and ALL, and isAll is carried over
    // unchanged.
    if (e instanceof SqlConditionInSelect && opposite(((SqlConditionInSelect) e).getOperator()) != null
        && ((SqlConditionInSelect) e).getOperator().ordinal() >= ComparisonType.IN.ordinal()) {
      SqlConditionInSelect c = (SqlConditionInSelect) e;
      return new SqlConditionInSelect(c.getLeft(), c.getRightQuery(), c.isAll(), opposite(c.getOperator()));
    }
    // Anything else, such as a criteria with no opposite, is wrapped in a NOT around the original
    // expression.
    return new SqlConditionNot(e);
  }

  private static ComparisonType opposite(ComparisonType op) {
    for (ComparisonType[] pair : OPPOSITES)
      if (pair[0] == op || pair[1] == op)
        return pair[0] == op ? pair[1] : pair[0];
    return null;
  }
}
