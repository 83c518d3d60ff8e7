/*
 * Implements SQL LOWER: null stays null, and other values are converted to text and lower-cased.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * LOWER(s).
 */
public class LowerFunction extends SqlFunction {
    public LowerFunction() {
        super("LOWER", 12, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        // toLowerCase without an argument uses the default locale, so results can differ by
        // locale.
        return isNull(args[0]) ? null : converter.getValueAsString(args[0], null).toLowerCase();
    }
}
