package GarviTia;

/**
 * Base of the string-style SQL functions of the SqlDate library.
 */
public abstract class SqlFunctionBase extends FunctionBase {
}
