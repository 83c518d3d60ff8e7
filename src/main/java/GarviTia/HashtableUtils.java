/*
 * Scans every key's toString for a case-insensitive match; when keys differ only by case, the
 * table's iteration order decides which one wins.
 */
package GarviTia;

import java.util.Hashtable;

/**
 * Hashtable helpers.
 */
public class HashtableUtils {
  /** The value of the key, matched ignoring case; null when the table is null or has none. */
  public static Object lookup(Hashtable table, String key) {
    if (table != null) {
      for (Object k : table.keySet()) {
        if (k.toString().equalsIgnoreCase(key)) return table.get(k);
      }
    }
    return null;
  }
}
