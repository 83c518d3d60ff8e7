package GarviTia;

/**
 * The key and settings a StreamProcessor is initialised with.
 */
public interface CipherParams {
}
