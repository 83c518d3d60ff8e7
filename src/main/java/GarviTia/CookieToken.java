/*
 * Splits a Set-Cookie header into tokens and looks up attributes among them. The first token is
 * the cookie itself and is never matched as an attribute.
 */
package GarviTia;

import java.util.Vector;

/**
 * One "name=value" or bare "name" part of a Set-Cookie header; parts are separated by ';'.
 */
class CookieToken {
  private final String name;
  private final String value;

  CookieToken(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /** The parts of the header in order, names and values trimmed; empty parts are skipped. */
  public static Vector<CookieToken> parse(String header) {
    Vector<CookieToken> tokens = new Vector<CookieToken>();
    // Example: "id=7; Path=/; Secure" gives (id, 7), (Path, /) and (Secure, ""). A part that is
    // blank or starts with '=' has an empty name and is dropped.
    for (String part : header.split(";")) {
      // Only the first '=' splits, so "a=b=c" gives name a and value "b=c".
      int eq = part.indexOf('=');
      String name = (eq < 0 ? part : part.substring(0, eq)).trim();
      if (name.length() > 0) {
        tokens.add(new CookieToken(name, eq < 0 ? "" : part.substring(eq + 1).trim()));
      }
    }
    return tokens;
  }

  /** The value of the first attribute (a part after the first) of that name, any case; else "". */
  public static String getAttribute(Vector<CookieToken> tokens, String name) {
    CookieToken token = find(tokens, name);
    // A bare attribute such as Secure also gives "", so use hasAttribute to tell it from an absent
    // one.
    return token == null ? "" : token.value;
  }

  public static boolean hasAttribute(Vector<CookieToken> tokens, String name) {
    return find(tokens, name) != null;
  }

  private static CookieToken find(Vector<CookieToken> tokens, String name) {
    // Starts at 1 so the cookie's own pair never counts: for "path=x; Secure",
    // hasAttribute(tokens, "path") is false.
    for (int i = 1; i < tokens.size(); i++) {
      if (tokens.elementAt(i).name.equalsIgnoreCase(name)) {
        return tokens.elementAt(i);
      }
    }
    return null;
  }
}
