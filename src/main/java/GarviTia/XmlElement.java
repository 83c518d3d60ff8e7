/*
 * Children are kept in a Vector in append order, and each child points back at the element it was
 * last appended to. Paths resolve from the element they are called on: getChild splits the path on
 * "/" and findElement moves down one level per step, choosing among direct children only.
 * XmlReader builds these trees and hands out the children Vector itself.
 */
package GarviTia;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An element of an XML tree: name, prefix and namespace, XmlAttribute items, text and child
 * elements. start and end are the offsets of the element in the text it was read from (XmlReader),
 * from its '<' to just after the '>' of its end tag.
 */
public class XmlElement {
  public Vector attributes = new Vector();
  public int start;
  public int end;
  Vector children = new Vector();
  private XmlElement parent;
  private String name = "";
  private String prefix = "";
  private String namespace = "";
  private String text = "";

  public void initialize(String prefix, String name, String namespace) {
    this.prefix = prefix;
    this.name = name;
    this.namespace = namespace;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** Whether the element is called name, with or without its prefix ("ds:X509IssuerName"). */
  public boolean hasName(String name) {
    // With prefix a and name b, both "b" and "a:b" match, but "c:b" does not.
    return name.equals(this.name) || name.equals(prefix + ":" + this.name);
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public XmlElement getParent() {
    return parent;
  }

  public void appendChild(XmlElement child) {
    // The child is not taken off an earlier parent's list, and removeChild leaves the child's
    // parent as it was.
    child.parent = this;
    children.add(child);
  }

  public void removeChild(XmlElement child) {
    children.remove(child);
  }

  /** Removes the element the path names, if there is one. */
  public void removeChildByName(String path) {
    XmlElement child = getChild(path);
    // Removes the child from the element it was appended to, which may lie several levels below
    // this one.
    if (child != null) child.parent.removeChild(child);
  }

  public int getChildCount() {
    return children.size();
  }

  public XmlElement getChildAt(int index) {
    return (XmlElement) children.get(index);
  }

  /** The element at the path below this one ("author/name", "link[2]"), or null. */
  public XmlElement getChild(String path) {
    // StringTokenizer skips empty steps, so "/a/b" is the same as "a/b", and an empty path returns
    // this element itself.
    return findElement(new StringTokenizer(path, "/"), false);
  }

  /**
   * Follows the remaining steps of the path down from this element; a step "name[n]" takes the
   * n-th child of that name (from 1), a plain name the first. Null when a step finds nothing.
   */
  public XmlElement findElement(StringTokenizer path, boolean ignoreCase) {
    XmlElement element = this;
    while (element != null && path.hasMoreTokens()) {
      String step = path.nextToken();
      int bracket = step.indexOf('[');
      // A step with [n] must close with ']', and a non-number there throws NumberFormatException.
      // With [0] the countdown never reaches 0, so nothing is found.
      int index = bracket < 0 ? 1 : Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
      String stepName = bracket < 0 ? step : step.substring(0, bracket);
      XmlElement found = null;
      for (int i = 0; i < element.getChildCount() && found == null; i++) {
        XmlElement child = element.getChildAt(i);
        // With ignoreCase only the local name is compared, so a prefixed step never matches.
        boolean named = ignoreCase ? stepName.equalsIgnoreCase(child.name) : child.hasName(stepName);
        // Tracing "link[2]" over the children link, title, link: the first link brings index to 1,
        // and the second brings it to 0 and is taken.
        if (named && --index == 0) found = child;
      }
      element = found;
    }
    return element;
  }
}
