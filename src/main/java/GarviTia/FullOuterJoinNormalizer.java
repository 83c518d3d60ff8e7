/*
 * Only configuration: RewriterNormalizer, given the FullOuterJoin option and a SelectUnionRewriter
 * built with the error list, does the work.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;

import java.util.List;

/** Turns a FULL join into the UNION of a LEFT and a RIGHT join (SelectUnionRewriter). */
final class FullOuterJoinNormalizer extends RewriterNormalizer {

  FullOuterJoinNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.FullOuterJoin, metadata, errors, new SelectUnionRewriter(null, errors));
  }
}
