package GarviTia;

/**
 * Base of the attribute formatters.
 */
public abstract class FormatterBase implements Formatter {
}
