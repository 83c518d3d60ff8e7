/*
 * Answers whether a table's result can come from the cache, and there is never a cached result.
 * isCached always returns false, so callers never go on to getCachedResult, which returns null.
 */
package GarviTia;

import cdata.sql.IResultSet;
import cdata.sql.SqlTable;

/**
 * A result the engine would answer a table from instead of its source. Nothing puts one in it
 * for an ODBC source, so no table is cached and every query reaches the source.
 */
public class MetadataCache {
  public static boolean isCached(String table) {
    // Returns false for every name.
    return false;
  }

  public static boolean isCached(SqlTable table) {
    // Checks by the table's name, so both overloads always give the same answer.
    return isCached(table.getName());
  }

  /** The cached result; only asked for once isCached said yes. */
  public static IResultSet getCachedResult() {
    // Always returns null; callers only use it after isCached says yes, and that never happens.
    return null;
  }

  public static IResultSet getResultSet() {
    return getCachedResult();
  }

  /** Forgets what is kept for the table, as after a write to it; nothing is kept (see isCached). */
  public void invalidate(String table) {}
}
