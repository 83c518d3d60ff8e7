package GarviTia;

/**
 * Another name of ExceptionFactory.
 */
public class ErrorMessages extends ExceptionFactory {
}
