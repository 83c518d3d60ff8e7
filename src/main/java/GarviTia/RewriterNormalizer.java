/*
 * Adapts an SqlRewriter to the normalizer steps: appliesTo limits it to query statements, and
 * applyRule runs the rewriter with the shared metadata.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;

import java.util.List;

/** A step that runs a join rewriter on a query; what it throws goes to the errors list. */
class RewriterNormalizer extends StatementNormalizer {
  private final SqlRewriter rewriter;

  RewriterNormalizer(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors, SqlRewriter rewriter) {
    super(options, metadata, errors);
    this.rewriter = rewriter;
  }

  @Override
  protected boolean appliesTo(SqlStatement statement) {
    return statement instanceof SqlQueryStatement;
  }

  @Override
  protected void applyRule(SqlStatement statement) {
    try {
      rewriter.rewrite(statement, metadata);
    } catch (Exception ex) {
      errors.add(ex);
    }
  }
}
