package GarviTia;

/**
 * A checked exception with no members beyond those of Exception.
 */
public class ProviderException extends Exception {
}
