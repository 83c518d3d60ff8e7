/*
 * Maps row positions to RowBuffers. putRow makes a fresh buffer, replacing any buffer and change
 * flags held for that position, and getRow gives null for a position not held.
 */
package GarviTia;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of a result set kept by their position, as an updatable result set read them back after
 * a change.
 */
public class RowCache {
  private final Map<Integer, RowBuffer> rows = new HashMap<Integer, RowBuffer>();

  public boolean containsRow(int position) {
    return rows.containsKey(position);
  }

  public RowBuffer getRow(int position) {
    return rows.get(position);
  }

  public void putRow(int position, Object[] values) {
    rows.put(position, new RowBuffer(position, values));
  }

  public void removeRow(int position) {
    rows.remove(position);
  }
}
