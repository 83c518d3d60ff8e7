/*
 * Thin adapter: get reads ScriptScope's value, and set and put both write it, so the ConfigMap
 * interface and ScriptScope see the same items.
 */
package GarviTia;

/**
 * Another name of ScriptScope, for the header and response items; also the ConfigMap of a
 * script run's input and results.
 */
public class HeaderBag extends ScriptScope implements ConfigMap {
  public String get(String name) {
    return getValue(name);
  }

  public void set(String name, String value) {
    setValue(name, value);
  }

  @Override
  public void put(String name, String value) {
    setValue(name, value);
  }
}
