/*
 * Appends the quoted name to the given builder and returns that same builder, so calls can be
 * chained.
 */
package GarviTia;

/** Writes identifiers as SqlBuilder's default builder does: in brackets, a ']' doubled (IdentifierUtils.quote). */
public final class IdentifierQuoter {
  private IdentifierQuoter() {
  }

  public static StringBuilder appendQuoted(StringBuilder builder, String name) {
    return builder.append(IdentifierUtils.quote(name));
  }
}
