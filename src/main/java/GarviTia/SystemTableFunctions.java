package GarviTia;

import cdata.sql.IResultSet;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;

/**
 * The table functions the engine answers itself rather than the source: the system tables, which
 * SqlUtils2.applyScope turns into functions of their names. None is registered yet.
 */
public final class SystemTableFunctions {
  private SystemTableFunctions() {
  }

  public static boolean isSystemFunction(SqlTable table) {
    return false;
  }

  public static IResultSet execute(SqlTableValues function) throws SqlException {
    throw new SqlException("ExecModel", "[" + function.getName() + "] is not a system table.");
  }
}
