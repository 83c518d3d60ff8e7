/*
 * Both checks walk a chain by following each table's join to the next table. requiresNormalization
 * looks only at the chain itself, while supportsFlattening also goes into each nested join through
 * innerOnly.
 */
package GarviTia;

import cdata.sql.JoinType;
import cdata.sql.SqlJoin;
import cdata.sql.SqlTable;

/**
 * Decides, for NestedJoinNormalizer, whether a FROM table holds nested joins and whether they can
 * be flattened into one chain without changing the result. Inner joins reassociate freely; an
 * outer, natural or semi join next to a parenthesised join on its right side does not.
 */
final class JoinSupport {

  private JoinSupport() {
  }

  /** Whether the table, or a table along its join chain, is a nested join. */
  static boolean requiresNormalization(SqlTable table) {
    for (SqlTable t = table; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
      if (t.isNestedJoinTable())
        return true;
    }
    return false;
  }

  /**
   * Whether every nested join reached along the table's chain is joined by an inner join and holds
   * only inner joins. A nested join at the head of the chain may hold any join.
   */
  static boolean supportsFlattening(SqlTable table) {
    // Starts at the head's join, so the head itself is never tested. (a LEFT JOIN b) JOIN c
    // passes, but a LEFT JOIN (b JOIN c) and a JOIN (b LEFT JOIN c) do not.
    for (SqlJoin join = table.getJoin(); join != null; join = join.getTable().getJoin()) {
      SqlTable joined = join.getTable();
      if (joined.isNestedJoinTable() && !(isInner(join) && innerOnly(joined.getNestedJoin())))
        return false;
    }
    return true;
  }

  private static boolean innerOnly(SqlTable table) {
    for (SqlTable t = table; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
      if ((t.isNestedJoinTable() && !innerOnly(t.getNestedJoin())) || (t.hasJoin() && !isInner(t.getJoin())))
        return false;
    }
    return true;
  }

  private static boolean isInner(SqlJoin join) {
    JoinType type = join.getJoinType();
    // CROSS, COMMA and NONE count as inner joins as well.
    return type == JoinType.INNER || type == JoinType.CROSS || type == JoinType.COMMA || type == JoinType.NONE;
  }
}
