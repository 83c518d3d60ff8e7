package GarviTia;

/**
 * Another name of ConstantValues.
 */
public class ValueConstants extends ConstantValues {
}
