/*
 * Marks items that are looked up by name, such as variables in a ScopeStack.
 */
package GarviTia;

/**
 * An item found by its name, such as a variable in a ScopeStack.
 */
public interface NamedItem {
  String getName();
}
