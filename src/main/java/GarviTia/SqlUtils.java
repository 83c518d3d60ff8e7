/*
 * Static helpers the engine consults while planning a query: flattening the tables of a nested
 * join, recognizing the NATIVEQUERY table function that goes to the source unparsed, testing
 * function names against the aggregate list, and raising or logging column-name conflicts. The
 * only state is the fixed aggregate name list, and no helper changes the tables it is given.
 */
package GarviTia;

import cdata.sql.ILogger;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helpers of the engine over the FROM tables and functions of a query. */
public final class SqlUtils {
  /**
   * Names compared case-insensitively by isAggregateFunction; a function missing from this list is
   * never treated as an aggregate.
   */
  private static final List<String> AGGREGATES = Arrays.asList(WindowFunctionNames.COUNT, WindowFunctionNames.LONG_COUNT,
      WindowFunctionNames.AVERAGE, WindowFunctionNames.SAMPLE_VARIANCE, WindowFunctionNames.POPULATION_VARIANCE,
      WindowFunctionNames.SAMPLE_STD_DEV, WindowFunctionNames.POPULATION_STD_DEV, WindowFunctionNames.MAX, WindowFunctionNames.MIN,
      WindowFunctionNames.SUM, WindowFunctionNames.BOOL, WindowFunctionNames.COLLECT);

  private SqlUtils() {
  }

  /** The tables of a nested join, nested joins within it flattened, in join order. */
  public static Iterable<SqlTable> getJoinedTables(SqlTable table) {
    List<SqlTable> tables = new ArrayList<SqlTable>();
    // Walks the chain that starts at the nested join's first table, following getJoin().getTable()
    // until a table has no join; a nested join met on the way is flattened by recursion, so the
    // nested join (A JOIN (B JOIN C) JOIN D) gives A, B, C, D.
    for (SqlTable t = table.getNestedJoin(); t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
      if (t.isNestedJoinTable()) {
        for (SqlTable inner : getJoinedTables(t))
          tables.add(inner);
      } else {
        tables.add(t);
      }
    }
    return tables;
  }

  /** The table function NATIVEQUERY('text'), whose text goes to the source as written. */
  public static boolean isNativeQueryFunction(SqlTable table) {
    // Both must hold: a function-valued table, and the name NATIVEQUERY in any case; a plain table
    // of that name does not count.
    return table.isFunctionValueTable() && "NATIVEQUERY".equalsIgnoreCase(table.getName());
  }

  /** A native query is never parsed, so it goes to the source passed through. */
  public static boolean requiresPassThrough(SqlTable table) {
    return isNativeQueryFunction(table);
  }

  /**
   * Linear, case-insensitive search over AGGREGATES; a null name never matches, because
   * equalsIgnoreCase(null) is false.
   */
  public static boolean isAggregateFunction(String name) {
    for (String aggregate : AGGREGATES)
      if (aggregate.equalsIgnoreCase(name))
        return true;
    return false;
  }

  /** A column name the table gives twice cannot be told apart. */
  public static void checkDuplicateColumn(String column, SqlTable table) throws SqlException {
    // Throws every time it is called; the message names the column and the table's name.
    throw new SqlException("ExecModel", "The column name [" + column + "] appears more than once in [" + table.getName() + "].");
  }

  /** Logs that several columns answer to the name; the caller takes the first. */
  public static void reportAmbiguousColumn(String column, ILogger logger) {
    // A null logger makes this a no-op; otherwise the entry is written at level 2 under the
    // ExecModel header.
    if (logger != null)
      logger.log(2, "ExecModel", "Ambiguous column name [" + column + "]: the first one is used.");
  }
}
