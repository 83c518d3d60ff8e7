/*
 * Removes or adds identifier quoting. normalize follows the options' pattern, while quote and
 * escapeIdentifier always use brackets.
 */
package GarviTia;

import cdata.sql.RebuildOptions;

/** Helpers over identifiers. */
public final class IdentifierUtils {
  private IdentifierUtils() {
  }

  /** The name without the quotes of the options' identifier pattern around it ("\"a\"" gives a); null stays null. */
  public static String normalize(String name, RebuildOptions options) {
    // Limit -1 keeps an empty closing part, so "[%s]" splits into "[" and "]". A pattern without
    // exactly one %s leaves the name alone, and the length test stops a one-char name such as "\""
    // from matching both quotes.
    String[] quotes = options.getIdentifierPattern().split("%s", -1);
    if (name == null || quotes.length != 2 || quotes[0].isEmpty() || name.length() < quotes[0].length() + quotes[1].length())
      return name;
    return name.startsWith(quotes[0]) && name.endsWith(quotes[1]) ? name.substring(quotes[0].length(), name.length() - quotes[1].length()) : name;
  }

  /** The name to put between [ and ]: each ] doubled. */
  public static String escapeIdentifier(String name) {
    return name.replace("]", "]]");
  }

  /** The name between [ and ]. */
  public static String quote(String name) {
    return "[" + escapeIdentifier(name) + "]";
  }
}
