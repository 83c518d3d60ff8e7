/*
 * Passes name, return type and the allowed argument-count range straight to FunctionBase, adding
 * nothing.
 */
package GarviTia;

/**
 * Base of the typed SQL functions, which override evaluate(context, args).
 */
public abstract class SqlFunction extends FunctionBase {
    protected SqlFunction(String name, int returnType, int minArgs, int maxArgs) {
        super(name, returnType, minArgs, maxArgs);
    }
}
