package GarviTia;

/**
 * The settings table type information is inferred with; the defaults here.
 */
public class MetadataSettings {
}
