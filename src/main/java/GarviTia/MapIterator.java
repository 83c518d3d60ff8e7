/*
 * Adapts an Enumeration to a moveNext/current cursor that starts before the first element.
 */
package GarviTia;

import java.util.Enumeration;

/**
 * Walks an enumeration: moveNext steps to the next element, current returns it.
 */
class MapIterator {
  private final Enumeration elements;
  private Object current;

  MapIterator(Enumeration elements) {
    this.elements = elements;
  }

  public boolean moveNext() {
    if (!elements.hasMoreElements()) {
      return false;
    }
    current = elements.nextElement();
    return true;
  }

  /**
   * null before the first successful moveNext; after moveNext returns false, it still holds the
   * last element.
   */
  public Object current() {
    return current;
  }
}
