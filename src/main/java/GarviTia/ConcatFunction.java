/*
 * Evaluates CONCAT by appending each argument's string form left to right, after checkArguments
 * has checked the arguments.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * CONCAT(s1, s2, ...): null arguments count as empty strings.
 */
public class ConcatFunction extends SqlFunction {
    public ConcatFunction() {
        super("CONCAT", 12, 1, Integer.MAX_VALUE);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            // A null argument converts to the default "", so CONCAT('a', NULL) gives "a".
            sb.append(converter.getValueAsString(arg, ""));
        }
        return sb.toString();
    }
}
