package GarviTia;

/**
 * Base of the functions an application writes and registers for every connection.
 */
public abstract class CustomFunctionBase extends FunctionBase {
}
