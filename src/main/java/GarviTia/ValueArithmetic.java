/*
 * Each operation takes the Java values out of the holders and sorts every operand into decimal
 * (BigDecimal or BigInteger), floating (Double or Float) or integral. It then works in the widest
 * kind present. add and subtract share combine, and divide takes a long divisor. Results come back
 * as new ResultValue objects, or as the shared ConstantValues.NULL_VALUE.
 */
package GarviTia;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Arithmetic and comparison over values. A decimal operand makes a decimal, a floating one a
 * double, two integers a long (an overflow throws); NULL in gives NULL out. Text compares ignoring
 * case, and NULL sorts first.
 */
public final class ValueArithmetic {
    /**
     * The kind of a Java value; UNSIGNED_LONG is a BigInteger.
     */
    public enum ValueType {
        /**
         * getId is the ordinal, so ids follow this order (NULL 0, STRING 11, OTHER 12). Inserting
         * or moving a constant changes the ids.
         */
        NULL, BOOLEAN, BYTE, SHORT, INTEGER, LONG, UNSIGNED_INTEGER, UNSIGNED_LONG, FLOAT, DOUBLE, DECIMAL, STRING, OTHER;

        public int getId() {
            return ordinal();
        }

        static ValueType of(Object value) {
            if (value == null) return NULL;
            if (value instanceof Boolean) return BOOLEAN;
            if (value instanceof Byte) return BYTE;
            if (value instanceof Short) return SHORT;
            if (value instanceof Integer) return INTEGER;
            if (value instanceof Long) return LONG;
            // Any BigInteger reports as UNSIGNED_LONG, whatever its value.
            if (value instanceof BigInteger) return UNSIGNED_LONG;
            if (value instanceof Float) return FLOAT;
            if (value instanceof Double) return DOUBLE;
            if (value instanceof BigDecimal) return DECIMAL;
            return value instanceof String ? STRING : OTHER;
        }
    }

    private ValueArithmetic() {
    }

    public static ValueHolder add(ValueHolder a, ValueHolder b, ConnectionContext context) {
        // Neither add nor subtract uses context.
        return combine(a, b, false);
    }

    public static ValueHolder subtract(ValueHolder a, ValueHolder b, ConnectionContext context) {
        return combine(a, b, true);
    }

    /**
     * A division by a count: a decimal stays decimal, anything else gives a double; NULL for a
     * count of 0 (the variance of one row, for example).
     */
    public static ValueHolder divide(ValueHolder a, long count) {
        if (a.isNull() || count == 0) {
            return ConstantValues.NULL_VALUE;
        }
        Number n = toNumber(a.getValue());
        // Decimal division rounds to the 34 digits of DECIMAL128, so 10 / 3 gives 3.333… with 34
        // digits. An integer 7 divided by 2 gives the double 3.5.
        if (isDecimal(n)) {
            return new ResultValue(toDecimal(n).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128));
        }
        return new ResultValue(Double.valueOf(n.doubleValue() / count));
    }

    private static ValueHolder combine(ValueHolder a, ValueHolder b, boolean negate) {
        if (a.isNull() || b.isNull()) {
            return ConstantValues.NULL_VALUE;
        }
        // Booleans become 1 or 0 and text is parsed as a decimal, so "1" + 2 gives the decimal 3.
        // Text that is not a number throws NumberFormatException.
        Number x = toNumber(a.getValue());
        Number y = toNumber(b.getValue());
        // The order is decimal, then floating, then long. A double 1.5 plus 2 gives the double
        // 3.5, and a BigInteger with a Long gives a BigDecimal.
        if (isDecimal(x) || isDecimal(y)) {
            return new ResultValue(negate ? toDecimal(x).subtract(toDecimal(y)) : toDecimal(x).add(toDecimal(y)));
        }
        if (isFloating(x) || isFloating(y)) {
            return new ResultValue(Double.valueOf(negate ? x.doubleValue() - y.doubleValue() : x.doubleValue() + y.doubleValue()));
        }
        // addExact and subtractExact throw ArithmeticException instead of wrapping around, so
        // Long.MAX_VALUE + 1 throws.
        return new ResultValue(Long.valueOf(negate ? Math.subtractExact(x.longValue(), y.longValue())
            : Math.addExact(x.longValue(), y.longValue())));
    }

    /**
     * Below 0 when a sorts before b.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Two nulls give 0; a single null is the smaller value.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (isDecimal(x) || isDecimal(y)) {
                return toDecimal(x).compareTo(toDecimal(y));
            }
            // Double.compare puts NaN above every number and -0.0 below 0.0.
            return isFloating(x) || isFloating(y) ? Double.compare(x.doubleValue(), y.doubleValue()) : Long.compare(x.longValue(), y.longValue());
        }
        // Converted first, so that RsbDateTime values can reach the Date branch below, also when
        // mixed with a plain Date.
        if (a instanceof RsbDateTime) {
            a = ((RsbDateTime) a).toDate();
        }
        if (b instanceof RsbDateTime) {
            b = ((RsbDateTime) b).toDate();
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        // Everything else compares as text, mixed types included. The number 10 against the text
        // "9" compares "10" with "9", so 10 sorts first.
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return Integer.valueOf((Boolean) value ? 1 : 0);
        }
        // The text is trimmed before parsing, so " 2 " reads as 2.
        return new BigDecimal(value.toString().trim());
    }

    private static boolean isDecimal(Number n) {
        // BigInteger counts as decimal so it never goes through longValue, which would keep only
        // its low 64 bits.
        return n instanceof BigDecimal || n instanceof BigInteger;
    }

    private static boolean isFloating(Number n) {
        return n instanceof Double || n instanceof Float;
    }

    private static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes 0.1 rather than
        // its binary expansion. A Float is widened to double first, so 0.1f becomes
        // 0.10000000149011612.
        return isFloating(n) ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
    }
}
