/*
 * Stores script attributes by name, each attribute holding a vector of values kept in insertion
 * order, with names kept in insertion order as well. Getters return the first value of an
 * attribute, addValue appends a value, and setValue and setAttribute replace all values with one.
 * The DataItem methods and getHeader are views over the same map.
 */
package GarviTia;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A named bag of script attributes. An attribute may hold several values (addValue); getValue
 * gives the first. As a DataItem, its attributes are the scope's values.
 */
public class ScriptScope implements DataItem {
  private final Map<String, Vector<String>> values = new LinkedHashMap<>();
  private String name;

  public ScriptScope() {
  }

  public String getValue(String name) {
    Vector<String> v = values.get(name);
    // A name that is absent, or present with an empty vector (possible through
    // getAttributeValues), gives null.
    return v == null || v.isEmpty() ? null : v.firstElement();
  }

  /** The request's view of the scope: a header is an attribute ("data:httpmethod"). */
  public String getHeader(String name) {
    return getValue(name);
  }

  public void addValue(String name, String value) {
    // Creates the vector the first time a name is seen, so repeated calls accumulate values:
    // adding "a" then "b" makes getValue return "a".
    values.computeIfAbsent(name, k -> new Vector<>()).addElement(value);
  }

  public void setValue(String name, String value) {
    // Removing the entry first leaves exactly one value, and it moves the name to the end of the
    // iteration order.
    values.remove(name);
    addValue(name, value);
  }

  @Override
  public String getAttribute(String name) {
    return getValue(name);
  }

  @Override
  public Vector getAttributeValues(String name, boolean create) {
    // With create set, an empty vector is added to the scope and returned, and values added to it
    // are visible through the scope; without create, an unknown name gives null.
    return create ? values.computeIfAbsent(name, k -> new Vector<>()) : values.get(name);
  }

  public void setAttribute(String name, String value) {
    setValue(name, value);
  }

  /** The names that match the pattern, as StringUtils2.matches decides. */
  public Vector keysMatching(String pattern) {
    Vector<String> names = new Vector<>();
    for (String n : values.keySet()) {
      // The result follows the scope's insertion order, so names come back in the order they were
      // first added.
      if (StringUtils2.matches(pattern, n)) names.add(n);
    }
    return names;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void clear() {
    values.clear();
  }

  /** Adds every value of the other scope; null adds nothing. */
  public void addAll(ScriptScope other) {
    if (other != null) {
      // Values are appended after any existing ones, so an attribute present in both scopes keeps
      // this scope's first value.
      other.values.forEach((n, vs) -> vs.forEach(v -> addValue(n, v)));
    }
  }

  @Override
  public String toString() {
    // Example: a scope named "req" with attribute a = x prints as req{a=[x]}; an unnamed scope
    // prints only the map.
    return (name == null ? "" : name) + values;
  }
}
