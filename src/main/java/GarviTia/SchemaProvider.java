package GarviTia;

/**
 * A source of table schemas that the application gives the connection, held by its context.
 */
public abstract class SchemaProvider {
}
