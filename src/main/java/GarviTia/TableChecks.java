package GarviTia;

/**
 * TableBuilder under the name the bulk rows use.
 */
public class TableChecks extends TableBuilder {
}
