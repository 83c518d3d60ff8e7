/*
 * Assigns keywords recursively from any starting element. validate first climbs to the parent so
 * ancestors get theirs before the element, then creates the element's keyword and walks its
 * children. A non-null keyword marks an element as done, so nothing is built twice when both a
 * child and its parent start a walk.
 */
package GarviTia;

import java.util.Vector;

/**
 * Builds the keywords of a script tree. An element with a keyword prefix (rsb:, api:, arc:) gets
 * the keyword of its name, after its parent's; an element without one (an info column) is data
 * and gets none. Each keyword is built once, then its children, then its parent is handed it.
 */
public class ConfigValidator {
  public static void validate(ConfigSource element) throws ConfigException {
    String prefix = KeywordDefinition.prefixOf(element.getName());
    // Returns early both for finished elements and for names outside the three prefixes; children
    // of such an element are never reached through it.
    if (element.keyword != null || !(prefix.equals("rsb") || prefix.equals("api") || prefix.equals("arc"))) {
      return;
    }
    ConfigSource parent = element.getParent();
    if (parent != null) {
      validate(parent);
      if (element.keyword != null) {
        return; // built with the parent's children
      }
    }
    // The name after the prefix and its colon picks the class, e.g. "rsb:set" gives "set", a
    // NameValueKeyword.
    element.keyword = create(element, element.getName().substring(prefix.length() + 1));
    // Iterates a copy, so children may be added or removed while they validate.
    for (ConfigSource child : new Vector<>(element.getChildren())) {
      validate(child);
    }
    if (parent != null && parent.keyword instanceof NamedKeyword) {
      ((NamedKeyword) parent.keyword).addChild(element);
    }
  }

  private static Object create(ConfigSource element, String name) throws ConfigException {
    switch (name) {
      case "script": return new ScriptBlock(element);
      case "restrict": return new RestrictKeyword(element);
      case "throw": return new ThrowStatement(element);
      case "catch": return new ExceptionHandler(element);
      case "finally": return new FinallyKeyword(element);
      case "info": return new InfoKeyword(element);
      case "cache": return new CacheSetting(element);
      case "set": return new NameValueKeyword(element);
      // Fails with the element's full name as source and its place in the script in the message.
      default: throw new ConfigException(element.getName(), "Unknown keyword.", element);
    }
  }
}
