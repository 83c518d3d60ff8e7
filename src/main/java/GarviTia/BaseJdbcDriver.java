package GarviTia;

/**
 * DriverFactory under the name of the generic JDBC driver entry.
 */
public class BaseJdbcDriver extends DriverFactory {
}
