/*
 * Returns part of a string by a 1-based start and an optional length, clamping the range to the
 * string.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * SUBSTRING(s, start[, length]): start counts from 1; the characters before position 1 that the
 * range covers are not returned.
 */
public class SubstringFunction extends SqlFunction {
    public SubstringFunction() {
        super("SUBSTRING", 12, 2, 3);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArguments(args);
        if (isNull(args[0]) || isNull(args[1])) {
            return null;
        }
        String s = converter.getValueAsString(args[0], "");
        long start = converter.getValueAsLong(args[1], 1);
        long end = args.length > 2 ? start + converter.getValueAsLong(args[2], 0) : Long.MAX_VALUE;
        if (end < start) {
            throw new SqlException(getName(), "The length must not be negative.");
        }
        // Example on hello: start 0 and length 3 give end 3, from 0 and to 2, so he; start 4 with
        // no length gives lo; start 10 gives the empty string.
        int from = (int) Math.min(Math.max(start, 1), s.length() + 1) - 1;
        int to = (int) Math.min(Math.max(end, 1), s.length() + 1) - 1;
        return s.substring(from, Math.max(from, to));
    }
}
