/*
 * Declares one callback that takes an int level and the text of each log line.
 */
package GarviTia;

/**
 * Receives the bridge's log lines instead of the log file. Named by the connection property
 * cdata.odbcjdbc.logger.class, so an implementation needs a public no-argument constructor.
 */
public interface LogHandler {
  void log(int level, String message);
}
