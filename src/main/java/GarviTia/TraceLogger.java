package GarviTia;

/**
 * Takes the bytes a component sends or receives, under a trace id. Each method has a second
 * name: trace is appendLog, isEnabled is isLogging; an implementer overrides either name.
 */
public interface TraceLogger {
  default void trace(String id, byte[] data, int offset, int length) {
    appendLog(id, data, offset, length);
  }

  default void appendLog(String id, byte[] data, int offset, int length) {
    throw new UnsupportedOperationException("trace");
  }

  default boolean isEnabled() {
    return isLogging();
  }

  default boolean isLogging() {
    throw new UnsupportedOperationException("isEnabled");
  }
}
