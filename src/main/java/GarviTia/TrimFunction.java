/*
 * TRIM of exactly one argument: null stays null, and anything else is converted to text and
 * stripped.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * TRIM(s): removes the leading and trailing spaces.
 */
public class TrimFunction extends SqlFunction {
    public TrimFunction() {
        super("TRIM", 12, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        // The pattern removes only space characters, so tabs or line breaks at the ends stay.
        return isNull(args[0]) ? null : converter.getValueAsString(args[0], "").replaceAll("^ +| +$", "");
    }
}
