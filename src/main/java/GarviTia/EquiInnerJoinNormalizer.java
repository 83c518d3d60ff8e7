/*
 * SelectNormalizer pass for NormalizationOptions.EquiInnerJoin. It calls the inherited moveToWhere
 * with a predicate that selects every conjunct that is not an equijoin.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * Keeps only equalities of two tables' columns in the ON of INNER joins; the other conjuncts move
 * to WHERE (see moveToWhere).
 */
final class EquiInnerJoinNormalizer extends SelectNormalizer {

  EquiInnerJoinNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.EquiInnerJoin, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    moveToWhere(select, p -> !isEquiJoin(p));
  }

  static boolean isEquiJoin(SqlExpression p) {
    // An equijoin is column = column for which qualifiers finds exactly two. a.x = b.y stays in
    // ON; a.x = 1 moves to WHERE because its right side is not a column.
    return p instanceof SqlCriteria && ((SqlCriteria) p).getOperator() == ComparisonType.EQUAL
        && ((SqlCriteria) p).getLeft() instanceof SqlGeneralColumn && ((SqlCriteria) p).getRight() instanceof SqlGeneralColumn
        && qualifiers(p).size() == 2;
  }
}
