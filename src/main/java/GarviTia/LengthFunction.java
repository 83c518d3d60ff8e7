/*
 * Implements SQL LENGTH: null gives null, anything else is converted to text and its length
 * returned.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * LENGTH(s): the number of characters.
 */
public class LengthFunction extends SqlFunction {
    public LengthFunction() {
        super("LENGTH", 4, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane counts as 2.
        return isNull(args[0]) ? null : converter.getValueAsString(args[0], "").length();
    }
}
