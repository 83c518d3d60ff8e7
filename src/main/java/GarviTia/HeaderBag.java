package GarviTia;

/**
 * Another name of ScriptScope, for the header and response items.
 */
public class HeaderBag extends ScriptScope {
  public String get(String name) {
    return getValue(name);
  }

  public void set(String name, String value) {
    setValue(name, value);
  }
}
