/*
 * Sets up a RewriterNormalizer under the RightJoin option, with a RightJoinRewriter sharing the
 * same errors list.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;

import java.util.List;

/** Turns RIGHT joins into LEFT joins (RightJoinRewriter). */
final class RightJoinNormalizer extends RewriterNormalizer {

  RightJoinNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.RightJoin, metadata, errors, new RightJoinRewriter(null, errors));
  }
}
