/*
 * SQL RTRIM function: converts its argument to a string and strips its end with
 * StringUtils2.trimEnd.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class RtrimFunction
extends SqlFunction {
    public RtrimFunction() {
        super("RTRIM", 12, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        return StringUtils2.trimEnd(converter.getValueAsString(args[0], null));
    }
}
