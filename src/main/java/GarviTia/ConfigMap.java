/*
 * Declares reading, writing and pattern lookup of named string settings; keysMatching returns a
 * raw Vector of the matching names.
 */
package GarviTia;

import java.util.Vector;

/**
 * Named settings: the input and results of a script run, or a store of settings.
 */
public interface ConfigMap {
  void put(String name, String value) throws SqlException;

  String get(String name) throws SqlException;

  /** The names that match the pattern ("*" any characters, "?" one). */
  Vector keysMatching(String pattern);
}
