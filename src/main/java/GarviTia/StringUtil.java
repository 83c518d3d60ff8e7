/*
 * Adds an identity normalize that hides the lower-casing StringUtils2.normalize whenever it is
 * called through StringUtil.
 */
package GarviTia;

/**
 * Another name of StringUtils2.
 */
public class StringUtil extends StringUtils2 {
  /** The value as given: its callers, the S/MIME settings, compare upper-case names and keep headers as written. */
  public static String normalize(String value) {
    return value;
  }
}
