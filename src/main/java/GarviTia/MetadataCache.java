package GarviTia;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table metadata a connection keeps between statements, by normalized table name.
 */
public class MetadataCache {
  private final Map<String, Object> tables = new ConcurrentHashMap<String, Object>();

  /** Forgets what is kept for the table, as after a write to it. */
  public void invalidate(String table) {
    tables.remove(table);
  }
}
