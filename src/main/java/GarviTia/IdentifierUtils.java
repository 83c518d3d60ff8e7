package GarviTia;

/**
 * Identifiers in the bracket quoting of the engine's own SQL text.
 */
public class IdentifierUtils {
  /** The name to put between [ and ]: each ] doubled. */
  public static String escapeIdentifier(String name) {
    return name.replace("]", "]]");
  }

  /** The name between [ and ]. */
  public static String quote(String name) {
    return "[" + escapeIdentifier(name) + "]";
  }
}
