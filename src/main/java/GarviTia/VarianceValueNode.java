/*
 * Starts with a null value and the shared ZERO mean; initialize puts both back.
 */
package GarviTia;

/**
 * Variance and standard deviation: the running mean of the values, and as value the running sum
 * of squared deviations from it (null until a value comes).
 */
public class VarianceValueNode extends ValueNode {
    private static final ValueHolder ZERO = new ResultValue(Double.valueOf(0.0));

    private ValueHolder mean = ZERO;

    public VarianceValueNode() {
        super(null);
    }

    public ValueHolder getMean() {
        return this.mean;
    }

    /**
     * Sets the mean; setValue(Object) sets the sum of squares.
     */
    public void setValue(ValueHolder mean) {
        // This is an overload, not an override, so the argument's static type picks the method. A
        // ValueHolder passed as Object goes to setValue(Object) and sets the sum instead.
        this.mean = mean;
    }

    @Override
    protected void initialize() {
        super.initialize();
        this.mean = ZERO;
    }
}
