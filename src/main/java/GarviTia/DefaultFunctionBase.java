package GarviTia;

/**
 * Base of the default functions.
 */
public abstract class DefaultFunctionBase extends FunctionBase {
}
