/*
 * Evaluates STRING_AGG through the SumFunction evaluation and turns that result into a string with
 * ValueConverter.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * STRING_AGG(value, separator); evaluated on one row it is the value as a string.
 */
public class StringAggFunction extends SumFunction {
    public StringAggFunction(boolean aggregate) {
        super("STRING_AGG", 12, 2, aggregate);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        return ValueConverter.getValueAsString(super.evaluate(context, args), null);
    }
}
