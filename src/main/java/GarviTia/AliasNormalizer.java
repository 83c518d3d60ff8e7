/*
 * Rewrites the select list of one parsed query during a SqlModifier walk and hands every other
 * collection to the base behaviour.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;

/**
 * For a source that does not resolve aliases, drops the aliases of the select list, so that the
 * source returns each column under its own name; for one that does, changes nothing.
 */
public class AliasNormalizer extends SqlModifier {
  private final SqlParser query;
  private final boolean sourceResolvesAliases;

  public AliasNormalizer(SqlParser query, boolean sourceResolvesAliases) {
    this.query = query;
    this.sourceResolvesAliases = sourceResolvesAliases;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> SqlCollection<T> modifyCollection(SqlCollection<T> list) throws Exception {
    // The list is matched by identity, so only the exact collection held by the query's select is
    // rewritten.
    if (sourceResolvesAliases || list != query.getSelect().getColumns()) {
      return super.modifyCollection(list);
    }
    SqlCollection<SqlColumn> plain = new SqlCollection<>();
    boolean changed = false;
    for (SqlColumn c : query.getSelect().getColumns()) {
      plain.add(c.hasAlias() ? SelectNormalizer.withAlias(c, null) : c);
      changed |= c.hasAlias();
    }
    // When no column had an alias, the original list object comes back untouched instead of the
    // copy.
    return changed ? (SqlCollection<T>) plain : list;
  }
}
