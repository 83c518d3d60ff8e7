/*
 * A static helper that tags every message with Messages2.LOG_CATEGORY, then passes it with its
 * level to the given ILogger.
 */
package GarviTia;

import cdata.sql.ILogger;

/** Writes a message of the engine to the connection's logger. */
public final class Logs {
  private Logs() {
  }

  public static void log(int level, String message, ILogger logger) {
    logger.log(level, Messages2.LOG_CATEGORY, message);
  }
}
