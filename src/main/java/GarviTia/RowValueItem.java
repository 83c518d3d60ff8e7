package GarviTia;

/**
 * A value held in a row; every value class of the engine is one.
 */
public interface RowValueItem extends ValueHolder {
}
