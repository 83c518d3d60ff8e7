/*
 * Returns the tail of a string, or null when either argument is null.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * RIGHT(s, n): the last n characters.
 */
public class RightFunction extends SqlFunction {
    public RightFunction() {
        super("RIGHT", 12, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        if (isNull(args[0]) || isNull(args[1])) {
            return null;
        }
        String s = converter.getValueAsString(args[0], "");
        int n = converter.getValueAsInt(args[1], 0);
        if (n < 0) {
            throw new SqlException(getName(), "The length must not be negative.");
        }
        // Example: RIGHT('hello', 3) starts at 5 - 3 = 2 and gives "llo"; a count of 10 is capped
        // at 5 and gives the whole string; 0 gives the empty string.
        return s.substring(s.length() - Math.min(n, s.length()));
    }
}
