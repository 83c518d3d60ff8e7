/*
 * Lets a caller switch on keeping last-run info rows, and read them as entries.
 */
package GarviTia;

import java.util.List;

/**
 * A batch that keeps the result info rows (LastResultInfo) of its last run.
 */
public interface BatchMetadataProvider {
  void enableMetadata(boolean enable);

  List<MimeEntry> getMetadata();
}
