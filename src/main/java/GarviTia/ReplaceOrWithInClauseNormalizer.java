/*
 * Lets the normalization pipeline run InClauseNormalizer under the
 * ReplaceOrLogicalOperatorWithInClause option.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlStatement;

import java.util.List;

/** The pipeline's name for InClauseNormalizer, which does the work: OR chains of equalities become IN. */
final class ReplaceOrWithInClauseNormalizer extends StatementNormalizer {
  private final InClauseNormalizer inClause;

  ReplaceOrWithInClauseNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ReplaceOrLogicalOperatorWithInClause, metadata, errors);
    // The inner normalizer gets the same metadata and errors list, so its failures are collected
    // where this one's would be.
    inClause = new InClauseNormalizer(metadata, errors);
  }

  @Override
  public void normalize(SqlStatement statement) {
    inClause.normalize(statement);
  }
}
