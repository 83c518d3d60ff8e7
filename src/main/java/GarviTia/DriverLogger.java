/*
 * Formats bridge log lines and picks the ODBC C buffer type for a JDBC column type. log builds the
 * line and hands it to the source's doLog at the given level. mapType is a switch from
 * java.sql.Types codes to OdbcSql constants, with a charset check on the text fallback.
 */
package GarviTia;

import cdata.jdbc.jdbcodbc.OdbcSql;
import java.sql.Types;

/**
 * Log lines of the ODBC bridge, and the C type in which a column of a given SQL type is read.
 */
public final class DriverLogger {
  private DriverLogger() {}

  /**
   * The arguments follow the message, separated by ", ", as in "Creating connection: DSN=x, {}". A
   * map (the connection's Properties) is written "{k=v;k=v}" with its passwords masked, as
   * Utils.formatForLog masks those of a connection string.
   */
  public static void log(wCallCallback source, int level, String message, Object... args) {
    StringBuilder sb = new StringBuilder(message);
    // The null check lets a caller pass args as null. The first argument follows ": " and each
    // later one ", ", so log(s, 2, "Opened", "a", 5) writes "Opened: a, 5".
    for (int i = 0; args != null && i < args.length; i++)
      sb.append(i == 0 ? ": " : ", ").append(!(args[i] instanceof java.util.Map) ? args[i] : "{" + Utils.formatForLog(
          ((java.util.Map<?, ?>) args[i]).entrySet().stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(";"))) + "}");
    source.doLog(level, sb.toString());
  }

  /**
   * The ODBC C type for a java.sql.Types code. Text, decimals and GUIDs are read as text: UTF-16
   * when the type context has no charset (or there is none), else as narrow text. Unknown types
   * are read as text too. The scale does not change the mapping.
   */
  public static short mapType(int sqlType, int scale, wCallCallback typeContext) {
    switch (sqlType) {
      case Types.BIT:
      case Types.BOOLEAN: return OdbcSql.SQL_C_BIT;
      case Types.TINYINT: return OdbcSql.SQL_C_STINYINT;
      case Types.SMALLINT: return OdbcSql.SQL_C_SSHORT;
      case Types.INTEGER: return OdbcSql.SQL_C_SLONG;
      case Types.BIGINT: return OdbcSql.SQL_C_SBIGINT;
      case Types.REAL: return OdbcSql.SQL_C_FLOAT;
      case Types.FLOAT:
      case Types.DOUBLE: return OdbcSql.SQL_C_DOUBLE;
      case Types.DATE: return OdbcSql.SQL_C_TYPE_DATE;
      case Types.TIME: return OdbcSql.SQL_C_TYPE_TIME;
      case Types.TIMESTAMP: return OdbcSql.SQL_C_TYPE_TIMESTAMP;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB: return OdbcSql.SQL_C_BINARY;
      default:
        // Both a null context and a context without a charset fall to SQL_C_WCHAR; only a charset
        // that is set selects SQL_C_CHAR.
        return (short) (typeContext == null || typeContext.getCharset() == null ? OdbcSql.SQL_C_WCHAR
            : OdbcSql.SQL_C_CHAR);
    }
  }
}
