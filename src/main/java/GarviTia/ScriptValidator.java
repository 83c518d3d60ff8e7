/*
 * Exposes ConfigValidator's validate under the name validateTopLevel, which passes the element
 * through and lets ConfigException propagate.
 */
package GarviTia;

/**
 * Another name of ConfigValidator.
 */
public class ScriptValidator extends ConfigValidator {
  public static void validateTopLevel(ConfigSource element) throws ConfigException {
    validate(element);
  }
}
