/*
 * Provides the JDBC CallableStatement type for this driver; the constructor passes the SQL, the
 * owning connection, the result set type, concurrency and holdability unchanged to
 * CallableStatementBase.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.CallableStatementBase;
import GarviTia.ConnectionWrapper;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class JDBCODBCCallableStatement extends CallableStatementBase implements CallableStatement {

  public JDBCODBCCallableStatement(String sql, ConnectionWrapper connection, int type, int concurrency, int holdability) throws SQLException {
    super(sql, connection, type, concurrency, holdability);
  }

}
