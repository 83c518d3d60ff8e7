/*
 * Evaluates the one-argument SQL ABS after checkArguments has validated the argument list. A null
 * argument gives null; otherwise the value's Java class decides between an exact result and a
 * double one.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;

/**
 * ABS(x): integers and decimals keep their type; anything else gives a double.
 */
public class AbsFunction extends SqlFunction {
    public AbsFunction() {
        super("ABS", -99, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        Object value = args[0];
        if (isNull(value)) {
            return null;
        }
        // Short and Byte widen to int, so a Short -5 yields the Integer 5.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Math.abs(((Number) value).intValue());
        }
        if (value instanceof Long) {
            return Math.abs((Long) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).abs();
        }
        return Math.abs(converter.getValueAsDouble(value, 0.0));
    }
}
