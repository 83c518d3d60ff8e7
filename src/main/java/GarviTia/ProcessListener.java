/*
 * Callback contract SmimeProcessor2 reports through: status changes, named results as text or
 * bytes, and log lines with a level.
 */
package GarviTia;

/**
 * The listener of SmimeProcessor2: the events it forwards from its engines, and its log lines.
 */
public interface ProcessListener {
  void onStatus(int status, String text);

  void onResult(String index, String name, String value, String type);

  void onResultBytes(String index, String name, String value, byte[] data);

  void log(int level, String message, String context);
}
