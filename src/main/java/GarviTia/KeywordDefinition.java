/*
 * Maps one keyword to its name under each script prefix, and builds qualified names and error
 * codes from a keyword's prefix. nameFor and resolveName both take the prefix from an element's
 * name, then pick the matching stored name.
 */
package GarviTia;

/**
 * The names of one keyword under each prefix a script may use (rsb, api, arc).
 */
public class KeywordDefinition {
  private final String name;
  private final String rsbName;
  private final String apiName;
  private final String arcName;

  public KeywordDefinition(String name, String rsbName, String apiName, String arcName) {
    this.name = name;
    this.rsbName = rsbName;
    this.apiName = apiName;
    this.arcName = arcName;
  }

  /** The name under the prefix; an unknown or empty prefix gives the bare name. */
  public String nameForPrefix(String prefix) {
    // A switch on a String throws NullPointerException for a null prefix; prefixOf never returns
    // null, so nameFor always passes a value here.
    switch (prefix) {
      case "rsb": return rsbName;
      case "api": return apiName;
      case "arc": return arcName;
      default: return name;
    }
  }

  /** The name under the prefix the element uses. */
  public String nameFor(ConfigSource element) {
    return nameForPrefix(prefixOf(element.getName()));
  }

  public String resolveName(ConfigSource element) {
    return nameFor(element);
  }

  static String prefixOf(String name) {
    // Only the first colon counts: "api:call" gives "api", "call" gives "" and ":x" gives "".
    int colon = name.indexOf(':');
    return colon < 0 ? "" : name.substring(0, colon);
  }

  /** The other keyword under the same prefix: ("rsb:script", "restrict") gives "rsb:restrict". */
  public static String qualify(String keywordName, String sub) {
    String prefix = prefixOf(keywordName);
    // With no prefix the sub name comes back bare, so ("script", "restrict") gives "restrict".
    return prefix.isEmpty() ? sub : prefix + ":" + sub;
  }

  /** The error code of an operation of a keyword: ("rsb:restrict", "compile") gives "rsb:restrict.compile". */
  public static String formatError(String name, String op) {
    return name + "." + op;
  }
}
