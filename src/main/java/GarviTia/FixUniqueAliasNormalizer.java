/*
 * Marks every select item whose output name, ignoring case, an earlier item already gave, and
 * hands only those items to the base class's rename.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Renames the select items whose name an earlier item already gives: a.x, b.x becomes a.x, b.x AS x1. */
final class FixUniqueAliasNormalizer extends SelectNormalizer {

  FixUniqueAliasNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.FixUniqueAlias, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // Case-insensitive, so a.x followed by b.X marks b.X; items with no output name are never
    // marked.
    Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // Membership goes by object identity, not by equals, so only the marked item objects
    // themselves are renamed.
    Set<SqlColumn> repeated = Collections.newSetFromMap(new IdentityHashMap<>());
    for (SqlColumn c : select.getColumns())
      if (outputName(c) != null && !seen.add(outputName(c)))
        repeated.add(c);
    if (!repeated.isEmpty())
      rename(select, repeated::contains);
  }
}
