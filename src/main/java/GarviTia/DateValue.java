package GarviTia;

/**
 * A date without a time of day, as a reader may return it for a DATE column.
 */
public class DateValue {
}
