/*
 * Implements a JDBC DataSource that holds only a connection URL and a log writer. Each
 * getConnection call builds fresh Properties with any given user and password and passes them,
 * with the URL, to a new JDBCODBCDriver. For JNDI binding it produces a Reference naming
 * JDBCODBCDataSourceObjectFactory that carries the concrete class name and the URL, so the factory
 * can rebuild the same kind of data source.
 */
package cdata.jdbc.jdbcodbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class JDBCODBCDataSource implements Referenceable, DataSource {
  /**
   * Stored in every Reference so JNDI lookups are routed to the matching factory.
   */
  private static final String objectFactoryClassName = JDBCODBCDataSourceObjectFactory.class.getName();

  /**
   * Address types under which getReference stores the class name and URL; the object factory reads
   * the same literals.
   */
  public static final String REF_NAME_CLASS = "class";

  public static final String REF_NAME_URL = "_url";

  public static final String PROPERTY_NAME_USER = "user";

  public static final String PROPERTY_NAME_PWD = "password";

  private String url;

  private PrintWriter logWriter;

  public JDBCODBCDataSource() {
    this(null);
  }

  public JDBCODBCDataSource(String url) {
    this.url = url;
  }

  public Connection getConnection() throws SQLException {
    return getConnection(null, null);
  } 
  
  /**
   * Only non-null arguments are set, so a null user or password leaves that key absent rather than
   * storing an empty value.
   */
  public Connection getConnection(String user, String password) throws SQLException {
    Properties properties = new Properties();
    if (password != null)
      properties.setProperty("password", password);
    if (user != null)
      properties.setProperty("user", user);
    return new JDBCODBCDriver().connect(this.url, properties);
  } 

  /**
   * Forwards to the static JDBCODBCDriver.setRTK, so the key is not held by this data source.
   */
  public void setRTK(String rtk) { JDBCODBCDriver.setRTK(rtk); }
  
  public PrintWriter getLogWriter() throws SQLException {
    return this.logWriter;
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    this.logWriter = out;
  }

  public void setLoginTimeout(int seconds) throws SQLException {}

  public int getLoginTimeout() throws SQLException {
    return 0;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return null;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return (T)this;
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  public Reference getReference() {
    // getClass() records the runtime class, so a JDBCODBCConnectionPoolDataSource stores its own
    // name and is rebuilt as a pooled data source.
    Reference ref = new Reference(getClass().getName(), objectFactoryClassName, null);
    ref.add(new StringRefAddr("class", getClass().getName()));
    ref.add(new StringRefAddr("_url", this.url));
    return ref;
  }

  public String getUrl() {
    return this.url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * getUrl/setUrl and getURL/setURL share one field, so tools that expect either property name can
   * configure it.
   */
  public String getURL() {
    return this.url;
  }

  public void setURL(String url) {
    this.url = url;
  }
}
