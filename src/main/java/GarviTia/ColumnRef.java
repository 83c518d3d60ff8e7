package GarviTia;

/**
 * Another name of ColumnDefinition, for the columns of a TableSpec.
 */
public class ColumnRef extends ColumnDefinition {
}
