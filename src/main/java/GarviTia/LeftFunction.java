/*
 * Implements the SQL LEFT function on the SqlFunction base, returning the leading characters of
 * its first argument's text.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * LEFT(s, n): the first n characters.
 */
public class LeftFunction extends SqlFunction {
    public LeftFunction() {
        super("LEFT", 12, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        if (isNull(args[0]) || isNull(args[1])) {
            return null;
        }
        String s = converter.getValueAsString(args[0], "");
        int n = converter.getValueAsInt(args[1], 0);
        // Null in either argument has already given null; only a negative length is an error.
        if (n < 0) {
            throw new SqlException(getName(), "The length must not be negative.");
        }
        // A length past the end is clamped: LEFT('abc', 5) gives 'abc', and LEFT('abc', 0) gives
        // ''.
        return s.substring(0, Math.min(n, s.length()));
    }
}
