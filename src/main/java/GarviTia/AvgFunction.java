package GarviTia;

/**
 * AVG; see SumFunction.
 */
public class AvgFunction extends SumFunction {
    public AvgFunction(boolean aggregate) {
        super("AVG", -99, 1, aggregate);
    }
}
