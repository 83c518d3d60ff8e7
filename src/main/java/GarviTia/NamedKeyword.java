/*
 * Defines the hooks a keyword uses to take its children and its else branch while the tree is
 * built.
 */
package GarviTia;

/**
 * A keyword that takes part in building the tree: its parent hands it each child once the child's
 * keyword is built (addChild), and the branch taken when it refuses (setElse).
 */
public interface NamedKeyword {
  String getName();

  /**
   * By default both hooks accept the child and do nothing with it, so keywords without children
   * need not override them.
   */
  default void addChild(ConfigSource child) throws ConfigException {
  }

  default void setElse(ConfigSource child) throws ConfigException {
  }
}
