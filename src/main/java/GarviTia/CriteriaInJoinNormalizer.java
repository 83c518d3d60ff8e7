/*
 * Decides for each conjunct by how many table qualifiers it mentions; moving the conjunct is left
 * to the inherited moveToWhere.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * Moves the filters in the ON of INNER joins, the conjuncts that name at most one table, to WHERE
 * (see moveToWhere); the conditions that join two tables stay.
 */
final class CriteriaInJoinNormalizer extends SelectNormalizer {

  CriteriaInJoinNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.CriteriaInJoin, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // A conjunct with no qualifier at all also passes this test.
    moveToWhere(select, p -> qualifiers(p).size() <= 1);
  }
}
