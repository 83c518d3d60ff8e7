/*
 * Evaluates both simple and searched CASE by scanning the WHEN/THEN pairs in order and returning
 * the THEN of the first match. If nothing matches, it returns the ELSE value, or null when there
 * is none.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * CASE: the arguments are the operand (null for a searched CASE), then WHEN and THEN value pairs,
 * then the optional ELSE value.
 */
public class CaseFunction extends FunctionBase {
    public CaseFunction() {
        this(false);
    }

    public CaseFunction(boolean serverSide) {
        super("CASE", -99, 2, Integer.MAX_VALUE);
        this.serverSide = serverSide;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        Object operand = args[0];
        int i = 1;
        // Pairs start at index 1; for args [x, w1, t1, w2, t2, e] the loop tests w1 and w2, then
        // stops with i at 5, which leaves the odd last argument as ELSE.
        for (; i + 1 < args.length; i += 2) {
            if (operand == null ? isTrue(args[i]) : matches(operand, args[i])) {
                return args[i + 1];
            }
        }
        // With an even argument count, i ends equal to args.length, so there is no ELSE and the
        // result is null.
        return i < args.length ? args[i] : null;
    }

    /**
     * Booleans count as themselves and numbers are true when non-zero; other values go through
     * their text, and null or unparseable text gives false.
     */
    static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        try {
            return value != null && StringUtils2.toBoolean(value.toString(), false);
        } catch (SqlException e) {
            return false;
        }
    }

    private static boolean matches(Object operand, Object value) {
        if (value == null) {
            return false;
        }
        // Numbers compare by double value, so Integer 2 and Double 2.0 match even though their
        // equals returns false.
        if (operand instanceof Number && value instanceof Number) {
            return ((Number) operand).doubleValue() == ((Number) value).doubleValue();
        }
        // Mixed or non-numeric types match either by equals or by the text ValueConverter gives
        // for each side.
        return operand.equals(value) || ValueConverter.getValueAsString(operand, "").equals(ValueConverter.getValueAsString(value, null));
    }
}
