/*
 * Provides the MinimizeCriteria step of the normalization pipeline, which hands the statement to
 * ConditionSimplifier.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;

import java.util.List;

/** Folds the constant parts of the statement's conditions (ConditionSimplifier): WHERE 1 = 0 OR a = 2 becomes WHERE a = 2. */
final class MinimizeCriteriaNormalizer extends StatementNormalizer {

  MinimizeCriteriaNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.MinimizeCriteria, metadata, errors);
  }

  @Override
  protected boolean appliesTo(SqlStatement statement) {
    // Applies to every non-null statement.
    return statement != null;
  }

  @Override
  protected void applyRule(SqlStatement statement) {
    try {
      // A failure is added to the shared errors list and not thrown, so the remaining steps still
      // run and NormalizationRunner reports it afterwards.
      new ConditionSimplifier().modify(new SqlParser(statement));
    } catch (Exception ex) {
      errors.add(ex);
    }
  }
}
