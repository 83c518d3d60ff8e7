package GarviTia;

/**
 * Base of the string-style SQL functions of the SqlString library.
 */
public abstract class StringFunction extends FunctionBase {
}
