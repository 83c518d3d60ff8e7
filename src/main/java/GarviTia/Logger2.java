/*
 * logInfo and logError take a template and its argument array, plus the url and connection id;
 * logMessage takes finished text.
 */
package GarviTia;

/**
 * The log of a transport: the state of each url (idle or active) and texts with {n} arguments.
 */
public interface Logger2 {
  void updateState(String url, boolean idle);

  void logInfo(String url, int connectionID, String format, String[] args);

  void logError(String url, int connectionID, String format, String[] args);

  void logMessage(String message);
}
