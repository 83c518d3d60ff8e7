/*
 * Registers POWER, returns null if either argument is null, and otherwise takes both arguments as
 * doubles and returns Math.pow of them through toResult.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * POWER(x, y).
 */
public class PowerFunction extends SqlFunction {
    public PowerFunction() {
        super("POWER", 8, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        if (isNull(args[0]) || isNull(args[1])) {
            return null;
        }
        return toResult(Math.pow(converter.getValueAsDouble(args[0], 0.0), converter.getValueAsDouble(args[1], 0.0)));
    }
}
