package GarviTia;

/**
 * The common type of component interfaces.
 */
public interface ComponentAccess {
}
