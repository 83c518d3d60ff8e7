/*
 * Entry point that runs the normalization pipeline over a statement and throws the first error
 * collected along the way.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOption;
import cdata.sql.SqlStatement;

import java.util.ArrayList;
import java.util.List;

/** Runs the normalization pipeline for SqlParser.normalize. */
public final class NormalizationRunner {
  private NormalizationRunner() {
  }

  /**
   * Rewrites the statement in place by the steps option turns on. A step that fails leaves its
   * part as it was and the others still run; the first failure is thrown once all have run.
   */
  public static void run(SqlStatement statement, NormalizationOption option, IDataMetadata metadata) throws Exception {
    // Every step writes its failures to this one list and does not throw.
    List<Exception> errors = new ArrayList<>();
    new NormalizationPipeline(option, metadata, errors).normalize(statement);
    // Only the first failure is thrown; any later ones are dropped.
    if (!errors.isEmpty())
      throw errors.get(0);
  }
}
