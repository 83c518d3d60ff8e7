/*
 * Rounds or truncates a number through BigDecimal, then converts back to the type of the first
 * argument.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * ROUND(x, length[, function]): rounds half away from zero to length decimals (negative
 * lengths round left of the point); a non-zero function truncates instead. The result keeps
 * the type of x, a double for anything not integer or decimal.
 */
public class RoundFunction extends SqlFunction {
    public RoundFunction() {
        super("ROUND", -99, 1, 3);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        Object value = args[0];
        if (isNull(value)) {
            return null;
        }
        int length = args.length > 1 ? converter.getValueAsInt(args[1], 0) : 0;
        boolean truncate = args.length > 2 && converter.getValueAsInt(args[2], 0) != 0;
        // Integer, Long and Short pass exactly through longValue. Other values go through a
        // double, and BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds
        // to 2.68.
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value
            : value instanceof Integer || value instanceof Long || value instanceof Short
                ? BigDecimal.valueOf(((Number) value).longValue())
                : BigDecimal.valueOf(converter.getValueAsDouble(value, 0.0));
        // Examples: ROUND(-2.5, 0) gives -3, ROUND(1234, -2) gives 1200, and ROUND(12.349, 2, 1)
        // gives 12.34.
        BigDecimal result = number.setScale(length, truncate ? RoundingMode.DOWN : RoundingMode.HALF_UP);
        if (value instanceof BigDecimal) {
            // The result returns to the input's scale, never below 0: 1.25 to one place gives 1.3,
            // returned as 1.30. UNNECESSARY does not throw, because the digits added or dropped
            // are zeros.
            return result.setScale(Math.max(number.scale(), 0), RoundingMode.UNNECESSARY);
        }
        if (value instanceof Long) {
            return result.longValue();
        }
        if (value instanceof Integer || value instanceof Short) {
            return result.intValue();
        }
        return result.doubleValue();
    }
}
