/*
 * Holds a numeric value, handing it unchanged to the ResultValue constructor.
 */
package GarviTia;

/**
 * A numeric value item.
 */
public class NumberValueItem extends ResultValue {
    public NumberValueItem(Object value) {
        super(value);
    }
}
