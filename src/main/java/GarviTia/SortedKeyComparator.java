/*
 * Keeps the keys as an ArrayList copy of the array, so subclasses can add or remove keys. compare
 * is left to subclasses, which makes the class abstract.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A comparator over a list of keys; subclasses say how an object maps to its key.
 */
abstract class SortedKeyComparator implements Comparator {
  protected List keys;

  protected SortedKeyComparator(String[] keys) {
    this.keys = new ArrayList(Arrays.asList(keys));
  }

  protected abstract String toKey(Object object);
}
