/*
 * Routes the ConfigMap calls to the abstract store methods. get and keysMatching always pass
 * showHidden as false, so hidden settings are reachable only through getValue and listNames
 * directly.
 */
package GarviTia;

import java.util.Vector;

/**
 * A settings store that a subclass keeps: put, get and keysMatching go to setValue, getValue and
 * listNames.
 */
public abstract class ConfigMapBase implements ConfigMap {
  /** The suffix of the store's kind of settings, such as "_profile". */
  protected String nameSuffix = "";

  public abstract String getValue(String name, boolean showHidden) throws SqlException;

  /** A null value deletes the name. */
  public abstract void setValue(String name, String value) throws SqlException;

  public abstract Vector listNames(String pattern, boolean showHidden);

  @Override
  public void put(String name, String value) throws SqlException {
    // A null value given to put therefore deletes the name, as setValue defines.
    setValue(name, value);
  }

  @Override
  public String get(String name) throws SqlException {
    return getValue(name, false);
  }

  @Override
  public Vector keysMatching(String pattern) {
    return listNames(pattern, false);
  }
}
