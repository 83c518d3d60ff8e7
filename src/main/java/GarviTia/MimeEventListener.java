/*
 * Receives callbacks from MimeMessage: one per parsed header, and progress reports while loading
 * or saving.
 */
package GarviTia;

/**
 * Takes the events of a MimeMessage: each header parsed (part index, -1 for the root; name;
 * value bytes) and the progress of a load or save in percent.
 */
public interface MimeEventListener {
  void onHeader(int partIndex, String name, byte[] value);

  void onProgress(int percent);
}
