/*
 * Maps a JDBC driver class name to an entry holding that class name and the SQL dialect to print
 * in. A static registry, filled once at class load, keys prebuilt entries by class name. create()
 * looks the name up and returns a new instance made from the match, or a BaseJdbcDriver with the
 * generic dialect for any other name. Callers get fresh entries, so setDriverClass on one never
 * changes a registered entry.
 */
package GarviTia;

import cdata.sql.Dialect;
import cdata.sql.OracleDialect;
import cdata.sql.RebuildOptions;
import java.util.HashMap;
import java.util.Map;

/**
 * A destination's JDBC driver: its java.sql.Driver class and the dialect SQL is printed in.
 * create() gives the entry registered for a driver class (Redshift, SQL Anywhere, Oracle), or the generic
 * entry (BaseJdbcDriver) for any other class.
 */
public class DriverFactory {
  /**
   * Keyed by exact class name: HashMap.get compares with String.equals, so a name in another case
   * gets the generic entry.
   */
  private static final Map<String, DriverFactory> KNOWN = new HashMap<>();
  private static final Dialect GENERIC = new Dialect();

  static {
    // Keys come from each entry's getDriverClassName; if two entries give the same name, the later
    // one replaces the earlier.
    for (DriverFactory known : new DriverFactory[] {new RedshiftJdbcDriver(), new SqlAnywhereDriverInfo(), oracle()})
      KNOWN.put(known.getDriverClassName(), known);
  }

  /** Oracle through its OCI driver: double-quoted names, stored upper case; ? markers. */
  private static DriverFactory oracle() {
    DriverFactory oracle = new BaseJdbcDriver();
    oracle.setDriverClass(OracleOciDataAccess.DRIVER_CLASS_NAME);
    oracle.dialect = new OracleDialect();
    oracle.dialect.setRebuildOptions(new RebuildOptions("\"%s\"", "?", true, true, true, false, false));
    return oracle;
  }

  private String driverClass;
  private Dialect dialect = GENERIC;

  /** A fresh entry for the driver class. */
  public static DriverFactory create(String driverClassName) {
    DriverFactory known = KNOWN.get(driverClassName);
    if (known != null)
      return known.createInstance();
    DriverFactory generic = new BaseJdbcDriver();
    generic.setDriverClass(driverClassName);
    return generic;
  }

  /** A new entry like this one. */
  protected DriverFactory createInstance() {
    DriverFactory copy = new BaseJdbcDriver();
    copy.setDriverClass(getDriverClass());
    // The base copy shares the dialect object with the entry it came from, so every entry made
    // from one registered entry prints through the same Dialect.
    copy.dialect = dialect;
    return copy;
  }

  public void setDriverClass(String driverClass) {
    this.driverClass = driverClass;
  }

  public String getDriverClass() {
    return driverClass;
  }

  public String getDriverClassName() {
    return getDriverClass();
  }

  /** Standard SQL (double-quoted names, ? markers) unless the entry has its own. */
  public Dialect getDialect() {
    return dialect;
  }
}
