/*
 * Tests a whole string against a regular expression, compiling the pattern again on every call.
 */
package GarviTia;

import java.util.regex.Pattern;

/** Matches text against a LIKE pattern that StringUtils2.prepareLikePattern prepared. */
public final class LikeMatcher {
  private LikeMatcher() {
  }

  public static boolean matches(String value, String pattern) {
    // matches requires the entire value to fit the pattern, not just a substring.
    return Pattern.compile(pattern).matcher(value).matches();
  }
}
