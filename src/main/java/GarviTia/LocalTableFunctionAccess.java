/*
 * Answers for table functions evaluated in memory: supports reports false for every table, and
 * executeQuery always throws a SqlException with the "ExecModel" source.
 */
package GarviTia;

import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlTable;

/**
 * Runs the table functions the engine evaluates in memory instead of sending them to the source.
 * An ODBC source has none: every table function goes to the source, or is refused unless it is
 * one of its ServerSideFunctions.
 */
public class LocalTableFunctionAccess {
  public LocalTableFunctionAccess(ProviderConfig config, IDataConnection connection) {
  }

  public static boolean supports(SqlTable table) {
    // false for any table, null included, since the table is never dereferenced.
    return false;
  }

  public IResultSet executeQuery(ExecStatement statement, QueryParameterCollection params, int behavior) throws SqlException {
    // Throws whatever statement, parameters or behavior it is given; it never returns a result
    // set.
    throw new SqlException("ExecModel", "No table function is evaluated locally.");
  }
}
