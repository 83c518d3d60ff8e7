/*
 * Two shared row values: NULL_VALUE wraps null, and STAR_VALUE wraps the Integer 1.
 */
package GarviTia;

/**
 * The engine's constant values.
 */
public class ConstantValues {
    public static final RowValueItem NULL_VALUE = new ResultValue(null);
    /**
     * Stands for a '*' argument: never NULL, so every row counts.
     */
    public static final ValueHolder STAR_VALUE = new ResultValue(Integer.valueOf(1));
}
