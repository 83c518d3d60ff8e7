/*
 * Inherits all evaluation from SumFunction; only the name and the constructor arguments differ.
 */
package GarviTia;

/**
 * MAX; see SumFunction.
 */
public class MaxFunction extends SumFunction {
    public MaxFunction(boolean aggregate) {
        super("MAX", -99, 1, aggregate);
    }
}
