/*
 * SQL DEGREES: checks the argument count, passes NULL through as NULL, and otherwise converts the
 * value to double and radians to degrees (π gives 180.0).
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * DEGREES(x): radians to degrees.
 */
public class DegreesFunction extends SqlFunction {
    public DegreesFunction() {
        super("DEGREES", 8, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        return isNull(args[0]) ? null : toResult(Math.toDegrees(converter.getValueAsDouble(args[0], 0.0)));
    }
}
