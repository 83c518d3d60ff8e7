/*
 * SQL LOG function: returns the natural logarithm of its first argument, or its logarithm in the
 * base given as an optional second argument; a null first argument yields null.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class LogFunction
extends SqlFunction {
    public LogFunction() {
        super("LOG", 8, 1, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        if (this.isNull(args[0])) {
            return null;
        }
        double input = converter.getValueAsDouble(args[0], 1.0);
        double base = Math.E;
        if (args.length > 1) {
            base = converter.getValueAsDouble(args[1], Math.E);
        }
        // Change of base, so LOG(100, 10) gives ln 100 / ln 10 = 2.
        return this.toResult(Math.log(input) / Math.log(base));
    }
}
