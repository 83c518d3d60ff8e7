/*
 * Declares a log sink with levelled messages, whole-log storage and byte tracing. The paired
 * defaults forward trace to appendLog and isEnabled to isLogging.
 */
package GarviTia;

/**
 * Takes the bytes a component sends or receives, under a trace id. Each method has a second
 * name: trace is appendLog, isEnabled is isLogging; an implementer overrides either name. It
 * also takes log lines at a level (up to getLogLevel) and stores whole logs.
 */
public interface TraceLogger {
  int getLogLevel();

  void log(int level, String message, String context);

  void storeLog(String id, byte[] data, int offset, int length);

  default void trace(String id, byte[] data, int offset, int length) {
    appendLog(id, data, offset, length);
  }

  default void appendLog(String id, byte[] data, int offset, int length) {
    // Throws unless overridden, so an implementer that overrides only trace still fails on a
    // direct appendLog call; the same holds for isLogging.
    throw new UnsupportedOperationException("trace");
  }

  default boolean isEnabled() {
    return isLogging();
  }

  default boolean isLogging() {
    throw new UnsupportedOperationException("isEnabled");
  }
}
