/*
 * Swaps the sides of comparisons that have a literal on the left and a non-literal on the right,
 * mirroring the operator so the meaning is kept. mirror is also used by
 * CriteriaWithSubQueryNormalizer.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValueExpression;

import java.util.List;

/** Writes comparisons column first: 1 = x becomes x = 1 and 5 < x becomes x > 5. */
final class CriteriaNormalizer extends SelectNormalizer {

  CriteriaNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.Criteria, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    mapConditions(select, e -> {
      // Relies on the declaration order of ComparisonType: operators declared after SMALLER_EQUAL
      // are returned unchanged.
      if (!(e instanceof SqlCriteria) || ((SqlCriteria) e).getOperator().ordinal() > ComparisonType.SMALLER_EQUAL.ordinal())
        return e;
      SqlCriteria c = (SqlCriteria) e;
      // Two literals, as in 1 = 2, or two non-literals keep their order, since swapping would not
      // put a column first.
      return c.getLeft() instanceof SqlValueExpression && !(c.getRight() instanceof SqlValueExpression)
          ? new SqlCriteria(c.getRight(), mirror(c.getOperator()), c.getLeft()) : e;
    });
  }

  /** The operator that compares the same after the two sides swap places. */
  static ComparisonType mirror(ComparisonType op) {
    switch (op) {
      case BIGGER: return ComparisonType.SMALLER;
      case BIGGER_EQUAL: return ComparisonType.SMALLER_EQUAL;
      case SMALLER: return ComparisonType.BIGGER;
      case SMALLER_EQUAL: return ComparisonType.BIGGER_EQUAL;
      // Any other operator, EQUAL for one, reads the same either way round and comes back as it
      // is.
      default: return op;
    }
  }
}
