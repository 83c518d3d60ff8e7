package GarviTia;

/**
 * Another name of ColumnDefinition, for columns found by name.
 */
public class ColumnReference extends ColumnDefinition {
}
