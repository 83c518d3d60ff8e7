/*
 * Turns a matching URL into an open connection: the properties are copied and given the runtime
 * key, a ConnectionContext2 is built from URL and properties, and a JdbcOdbcDriver bridge is
 * linked to it both ways before doConnect opens the ODBC session with the text after the prefix.
 * getPropertyInfo builds a bridge the same way but keeps no connection.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.ConnectionContext2;
import GarviTia.JdbcOdbcDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for "jdbc:jdbcodbc:<ODBC connection string>" URLs. connect makes the engine
 * context from the URL and the properties, the connection over it, and opens the ODBC session
 * through the bridge (JdbcOdbcDriver), which the context keeps. The driver registers itself with
 * DriverManager when the class loads (also through META-INF/services/java.sql.Driver).
 */
public class JDBCODBCDriver implements Driver {
  private static final String PREFIX = "jdbc:jdbcodbc:";
  /**
   * volatile, so a key set by setRTK on one thread is seen by connect on any other.
   */
  private static volatile String runtimeKey;

  static {
    try {
      DriverManager.registerDriver(new JDBCODBCDriver());
    } catch (SQLException x) {
      throw new ExceptionInInitializerError(x);
    }
  }

  /** The runtime key new connections get as their rtk property, unless they name one. */
  public static void setRTK(String rtk) {
    runtimeKey = rtk;
  }

  public boolean acceptsURL(String url) {
    // The prefix matches ignoring case and something must follow it: "JDBC:JDBCODBC:DSN=x" is
    // accepted, "jdbc:jdbcodbc:" alone is not.
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length()) && url.length() > PREFIX.length();
  }

  private static Properties properties(Properties info) {
    Properties p = new Properties();
    // Copies info so the caller's Properties are never changed; a null info starts from an empty
    // set.
    if (info != null)
      p.putAll(info);
    // An rtk or RTK the caller set wins over the static key.
    if (runtimeKey != null && p.getProperty("rtk") == null && p.getProperty("RTK") == null)
      p.setProperty("rtk", runtimeKey);
    return p;
  }

  /** Null for a null or foreign URL; an ODBC failure to connect is an SQLException. */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    Properties p = properties(info);
    ConnectionContext2 context = ConnectionContext2.create(url, p);
    JDBCODBCConnection connection = new JDBCODBCConnection(context);
    JdbcOdbcDriver bridge = new JdbcOdbcDriver();
    bridge.setCDataConnection(context);
    context.setBridge(bridge);
    // Example: for "jdbc:jdbcodbc:DSN=x" the bridge gets "DSN=x"; if doConnect throws, the
    // connection built above is not returned.
    bridge.doConnect(connection, url.substring(PREFIX.length()), p);
    return connection;
  }

  /** What the ODBC driver asks for next, as its SQLBrowseConnect tells the bridge. */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return new DriverPropertyInfo[0];
    Properties p = properties(info);
    JdbcOdbcDriver bridge = new JdbcOdbcDriver();
    bridge.setCDataConnection(ConnectionContext2.create(url, p));
    return bridge.getPropertyInfo(url.substring(PREFIX.length()), p);
  }

  public int getMajorVersion() {
    return 23;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
