/*
 * Driver description for SQL Anywhere. It names the JDBC driver class and supplies a shared
 * dialect with its rebuild options. Every connection detail and URL method returns null, and every
 * capability flag returns false.
 */
package GarviTia;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;

class SqlAnywhereDriverInfo extends DriverFactory {
  private static final String DRIVER_CLASS_NAME = "sap.jdbc4.sqlanywhere.IDriver";
  /**
   * A single dialect instance is shared by all objects of this class.
   */
  private static final Dialect DIALECT = new SqlAnywhereDialect();
  /**
   * The rebuild options are taken from the dialect class rather than defined here.
   */
  public static final RebuildOptions REBUILD_OPTIONS = SqlAnywhereDialect.REBUILD_OPTIONS;
  
  public String getDriverClassName() {
    return DRIVER_CLASS_NAME;
  }
  
  public Dialect getDialect() {
    return DIALECT;
  }
  
  public RebuildOptions getRebuildOptions() {
    return REBUILD_OPTIONS;
  }
  
  public String getUrlTemplate() {
    return null;
  }
  
  public String getDatabaseName() {
    return null;
  }
  
  public String getUserName() {
    return null;
  }
  
  public String getPassword() {
    return null;
  }
  
  public String getSchemaName() {
    return null;
  }
  
  /**
   * The factory hook returns a fresh SqlAnywhereDriverInfo each time.
   */
  protected DriverFactory createInstance() {
    return new SqlAnywhereDriverInfo();
  }
  
  protected int getDefaultPort() {
    // The default port is 0, and buildUrl returns null whatever port it is given.
    return 0;
  }
  
  public String getHostName() {
    return null;
  }
  
  public String getUrlSuffix() {
    return null;
  }
  
  public String getServerAddress() {
    return null;
  }
  
  public String buildUrl(boolean isDesigner, int port) {
    return null;
  }
  
  public boolean supportsBatch() {
    return false;
  }
  
  public boolean supportsScrollable() {
    return false;
  }
  
  public boolean supportsUnicode() {
    return false;
  }
  
  /**
   * Returns null for every property and value pair.
   */
  public String resolveProperty(String prop, String value) throws Exception {
    return null;
  }
}
