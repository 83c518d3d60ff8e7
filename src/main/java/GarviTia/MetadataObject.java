package GarviTia;

/**
 * A described object of a schema.
 */
public class MetadataObject {
}
