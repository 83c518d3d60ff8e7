/*
 * Callback interface for component events. onError has an empty default, so an implementer needs
 * only the status and result methods.
 */
package GarviTia;

/**
 * Takes what an S/MIME component reports: status lines, results by index and name (as text or
 * bytes) and errors; errors are dropped unless an implementer takes them.
 */
public interface EventListener {
  void onStatus(int status, String text);

  void onResult(String index, String name, String value, String type);

  void onResultBytes(String index, String name, String value, byte[] data);

  default void onError(int code, String message) {
  }
}
