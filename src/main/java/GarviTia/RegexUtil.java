/*
 * Thin helper over String.replaceAll, so regex and replacement follow java.util.regex rules.
 */
package GarviTia;

/**
 * Regular expression helpers.
 */
public class RegexUtil {
  /** Replaces every match of the regular expression in input. */
  public static String replaceAll(String input, String regex, String replacement) {
    return input.replaceAll(regex, replacement);
  }
}
