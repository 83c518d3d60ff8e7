/*
 * Adds pooled connections to the data source: each request opens a physical connection through the
 * inherited getConnection and wraps it in a JDBCODBCPooledConnection.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.DriverException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class JDBCODBCConnectionPoolDataSource extends JDBCODBCDataSource implements ConnectionPoolDataSource {

  public JDBCODBCConnectionPoolDataSource() {
    super();
  }
  
  public JDBCODBCConnectionPoolDataSource(String url) {
    super(url);
  }
  
  public PooledConnection getPooledConnection() throws SQLException {
    // With a null user and password, neither is added to the connection properties.
    return getPooledConnection(null, null);
  }
  
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    Connection physicalConn = getConnection(user, password);
    // A null connection from the driver becomes an error instead of being wrapped.
    if (physicalConn == null)
      throw DriverException.create("Invalid physical connection."); 
    return new JDBCODBCPooledConnection(physicalConn);
  }
}
