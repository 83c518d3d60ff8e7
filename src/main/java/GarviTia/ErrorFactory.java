package GarviTia;

/**
 * Another name of ExceptionFactory.
 */
public class ErrorFactory extends ExceptionFactory {
}
