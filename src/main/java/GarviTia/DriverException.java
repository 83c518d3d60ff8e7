/*
 * SQLException subtype holding only a message; create() is a static shorthand for the constructor.
 */
package GarviTia;

import java.sql.SQLException;

/**
 * The SQLException the driver reports to JDBC callers.
 */
public class DriverException extends SQLException {
  public DriverException(String message) {
    super(message);
  }

  public static DriverException create(String message) {
    return new DriverException(message);
  }
}
