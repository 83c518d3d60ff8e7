/*
 * Gives OdbcSql.checkSQLError what it needs after a call: getHandle and getHandleType select the
 * diagnostics to read, and addWarning takes the warnings.
 */
package GarviTia;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The owner of one ODBC handle (type 1 environment, 2 connection, 3 statement). OdbcSql reads the
 * diagnostics of that handle after a call and hands warnings to addWarning. A null charset means
 * text goes to ODBC as UTF-16.
 */
public interface wCallCallback {
  void doLog(int level, String message);

  void addWarning(SQLWarning warning);

  short checkError(short returnCode) throws SQLException;

  short checkError(short returnCode, String messageFormat) throws SQLException;

  /**
   * A return of 0 makes checkSQLError read no diagnostics.
   */
  long getHandle();

  short getHandleType();

  Charset getCharset();
}
