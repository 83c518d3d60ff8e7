/*
 * Driver whose class name is fixed to DRIVER_CLASS, set at construction; the factory method
 * creates fresh instances of the same type.
 */
package GarviTia;

class RedshiftJdbcDriver extends BaseJdbcDriver
{
  public static final String DRIVER_CLASS = "cdata.jdbc.redshift.RedshiftDriver";

  public RedshiftJdbcDriver()
  {
    super.setDriverClass(DRIVER_CLASS);
  }

  @Override
  public String getDriverClass()
  {
    return DRIVER_CLASS;
  }

  @Override
  protected DriverFactory createInstance()
  {
    return new RedshiftJdbcDriver();
  }
}
