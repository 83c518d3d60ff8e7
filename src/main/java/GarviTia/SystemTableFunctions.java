/*
 * Maps system-table names to factories and runs them for a Call node standing in the query tree.
 * isSystemTable checks a name before a Call is built, isSystemFunction recognizes one on a table,
 * and execute creates a fresh table object per run and hands it the engine, query and parameters
 * carried by the Call.
 */
package GarviTia;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * The table functions the engine answers itself rather than the source: the system tables
 * (sys_sqlinfo). The evaluation sees them as functions (SqlUtils2.applyScope), so a query on one
 * is decomposed; the engine then reads a system table through a Call.
 */
public final class SystemTableFunctions {
  /**
   * Keys compare without case, so SYS_SQLINFO and sys_sqlinfo find the same table.
   */
  private static final Map<String, Callable<SystemTable>> TABLES = new TreeMap<String, Callable<SystemTable>>(String.CASE_INSENSITIVE_ORDER);

  static {
    TABLES.put("sys_sqlinfo", SysSqlInfoTable::new);
  }

  private SystemTableFunctions() {
  }

  /** A system table read in a query: the engine it runs in (whose connection the rows describe), the query and its parameters. */
  public static class Call extends SqlTableValues {
    private final ConnectionDataAccess engine;
    private final SqlQueryStatement query;
    private final QueryParameterCollection params;

    public Call(String name, String alias, ConnectionDataAccess engine, SqlQueryStatement query, QueryParameterCollection params) {
      super(name, alias, new SqlCollection<SqlExpression>(), null);
      this.engine = engine;
      this.query = query;
      this.params = params;
    }
  }

  public static boolean isSystemTable(String name) {
    return TABLES.containsKey(name);
  }

  public static boolean isSystemFunction(SqlTable table) {
    return table.getTableValueFunction() instanceof Call;
  }

  public static IResultSet execute(SqlTableValues function) throws Exception {
    // Only a Call whose name isSystemTable accepts may reach here: both the cast and TABLES.get
    // depend on it.
    Call call = (Call) function;
    return TABLES.get(call.getName()).call().execute(call.engine, call.query, call.params);
  }
}
