/*
 * Mutable record of a result column's names and type name.
 */
package GarviTia;

/**
 * A result column: its output name, the full name of the attribute that holds it, and its type.
 */
public class ColumnDefinition {
  public String name;
  public String fullName;
  public String typeName;
}
