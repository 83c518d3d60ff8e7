/*
 * Supplies the MIN function on top of SumFunction, passing its own name and other constructor
 * values.
 */
package GarviTia;

/**
 * MIN; see SumFunction.
 */
public class MinFunction extends SumFunction {
    public MinFunction(boolean aggregate) {
        // The aggregate flag is handed through unchanged.
        super("MIN", -99, 1, aggregate);
    }
}
