/*
 * Models a node of a parsed script tree. addChild links both ways by setting the child's parent,
 * while removeChild only drops it from the list and leaves its parent set. getOwner is simply the
 * parent, and keyword stays null until ConfigValidator fills it.
 */
package GarviTia;

import java.util.Vector;

/**
 * One element of a script tree: its name ("rsb:script"), attributes, children and place in the
 * script file, and the keyword built for it (ConfigValidator builds it).
 */
public class ConfigSource {
  /** The script file an element comes from. */
  public static class Location {
    public final String path;

    public Location(String path) {
      this.path = path;
    }
  }

  /** The file and the location are the same object. */
  public Location file;
  public Location location;
  public Vector<ScriptAttribute> attributes = new Vector<>();
  public Object keyword;
  public int line;
  private final String name;
  private ConfigSource parent;
  private final Vector<ConfigSource> children = new Vector<>();

  public ConfigSource(String name, String path, int line) {
    this.name = name;
    this.file = this.location = new Location(path);
    this.line = line;
  }

  public String getName() {
    return name;
  }

  public ConfigSource getParent() {
    return parent;
  }

  public ConfigSource getOwner() {
    return getParent();
  }

  /**
   * The live vector: changing it changes the tree, which is why ConfigValidator iterates over a
   * copy.
   */
  public Vector<ConfigSource> getChildren() {
    return children;
  }

  public void addChild(ConfigSource child) {
    child.parent = this;
    children.addElement(child);
  }

  public void removeChild(ConfigSource child) {
    children.removeElement(child);
  }
}
