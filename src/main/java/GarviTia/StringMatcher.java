/*
 * Calls StringUtils2.matches with the arguments swapped, so the value comes first:
 * matches("a.CSV", "*.csv") is true.
 */
package GarviTia;

/**
 * Wildcard matching with the value first.
 */
public class StringMatcher {
  /** Whether the value matches the pattern, as StringUtils2.matches decides. */
  public static boolean matches(String value, String pattern) {
    return StringUtils2.matches(pattern, value);
  }
}
