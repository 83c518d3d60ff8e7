/*
 * Provides the NestedJoin step of the normalization pipeline, which wraps NestedJoinNormalizer
 * through RewriterNormalizer.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;

import java.util.List;

/** Flattens nested joins into one chain where the rows stay the same (NestedJoinNormalizer). */
final class NestedJoinNormalizer2 extends RewriterNormalizer {

  NestedJoinNormalizer2(IDataMetadata metadata, List<Exception> errors) {
    // The inner normalizer shares the errors list, so its failures reach NormalizationRunner.
    super(NormalizationOptions.NestedJoin, metadata, errors, new NestedJoinNormalizer(null, errors));
  }
}
