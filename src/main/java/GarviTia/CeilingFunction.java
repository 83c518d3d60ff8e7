/*
 * Rounds one argument toward the constructor's mode, CEILING by default, and a subclass can supply
 * another name and mode. Whole-number types come back untouched, BigDecimal stays BigDecimal, and
 * everything else is converted to a double and rounded.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * CEILING(x): integers come back unchanged, decimals stay decimals, anything else gives a double.
 */
public class CeilingFunction extends SqlFunction {
    private final RoundingMode mode;

    public CeilingFunction() {
        this("CEILING", RoundingMode.CEILING);
    }

    protected CeilingFunction(String name, RoundingMode mode) {
        super(name, -99, 1, 1);
        this.mode = mode;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        Object value = args[0];
        // Null, Integer, Long and Short are already whole, so they pass through unchanged.
        if (isNull(value) || value instanceof Integer || value instanceof Long || value instanceof Short) {
            return value;
        }
        if (value instanceof BigDecimal) {
            // The result has scale 0 in the chosen mode, so 2.1 becomes 3 under CEILING.
            return ((BigDecimal) value).setScale(0, mode);
        }
        double number = converter.getValueAsDouble(value, 0.0);
        // On the double path only CEILING rounds up and every other mode floors: 2.1 gives 3.0
        // under CEILING and 2.0 otherwise.
        return mode == RoundingMode.CEILING ? Math.ceil(number) : Math.floor(number);
    }
}
