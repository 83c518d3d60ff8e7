/*
 * Runs SelectNormalizer's shared rename pass under the UniqueAlias option, leaving wildcard items
 * out.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/** Gives every select item but * an alias of its own: its name, numbered where an earlier item has it. */
final class UniqueAliasNormalizer extends SelectNormalizer {

  UniqueAliasNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.UniqueAlias, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // The predicate picks the items to rename; SqlWildcardColumn items are left as written.
    rename(select, c -> !(c instanceof SqlWildcardColumn));
  }
}
