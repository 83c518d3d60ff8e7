/*
 * Read access to named attributes that may hold several values; getAttribute gives one string per
 * name.
 */
package GarviTia;

import java.util.Vector;

/**
 * An item a script hands on: named attributes, each with one or more values.
 */
public interface DataItem {
  String getAttribute(String name);

  /** All values of the attribute; when it has none, null, or an empty list if create is set. */
  Vector getAttributeValues(String name, boolean create);
}
