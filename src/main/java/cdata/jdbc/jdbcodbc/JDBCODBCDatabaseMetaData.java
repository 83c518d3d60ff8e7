/*
 * Reports fixed product and driver version values; all other database metadata comes from
 * DatabaseMetaDataBase over the given connection.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.ConnectionWrapper;
import GarviTia.DatabaseMetaDataBase;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class JDBCODBCDatabaseMetaData extends DatabaseMetaDataBase implements DatabaseMetaData {

  public JDBCODBCDatabaseMetaData(ConnectionWrapper connection) {
    super(connection);
  }

  public String getDatabaseProductName() throws SQLException { return "Exampleco JDBC-ODBC Bridge 2023"; }

  public String getDatabaseProductVersion() throws SQLException { return "23.0.8770"; }

  public int getDriverMajorVersion() { return 23; }

  public int getDriverMinorVersion() { return 0; }

  /**
   * Adds a fourth component, 0, to the product version 23.0.8770, in line with major 23 and minor
   * 0.
   */
  public String getDriverVersion() throws SQLException { return "23.0.8770.0"; }

}
