/*
 * Supplies the shared GarviTia layer with this driver's JDBC objects, each built directly over the
 * connection wrapper or parameter descriptor it is given.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.ConnectionWrapper;
import GarviTia.JDBCClassFactory;
import GarviTia.ParameterDescriptor;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

/** The JDBC objects of this driver. */
public class JDBCODBCJDBCClassFactory extends JDBCClassFactory {
  /**
   * Every statement made here is a JDBCODBCCallableStatement, whatever its result set type,
   * concurrency and holdability, which are passed on unchanged.
   */
  public CallableStatement createStatement(ConnectionWrapper connection, String sql, int type, int concurrency, int holdability)
      throws SQLException {
    return new JDBCODBCCallableStatement(sql, connection, type, concurrency, holdability);
  }

  public DatabaseMetaData createMetaData(ConnectionWrapper connection) {
    return new JDBCODBCDatabaseMetaData(connection);
  }

  public ParameterMetaData createParameterMetaData(ParameterDescriptor parameters) throws SQLException {
    return new JDBCODBCCallableParameterMetaData(parameters);
  }
}
