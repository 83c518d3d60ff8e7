package GarviTia;

import cdata.sql.Dialect;
import java.util.HashMap;
import java.util.Map;

/**
 * A destination's JDBC driver: its java.sql.Driver class and the dialect SQL is printed in.
 * create() gives the entry registered for a driver class (Redshift, SQL Anywhere), or the generic
 * entry (BaseJdbcDriver) for any other class.
 */
public class DriverFactory {
  private static final Map<String, DriverFactory> KNOWN = new HashMap<>();
  private static final Dialect GENERIC = new Dialect();

  static {
    for (DriverFactory known : new DriverFactory[] {new RedshiftJdbcDriver(), new SqlAnywhereDriverInfo()})
      KNOWN.put(known.getDriverClassName(), known);
  }

  private String driverClass;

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

  /** Standard SQL: double-quoted names, ? markers. */
  public Dialect getDialect() {
    return GENERIC;
  }
}
