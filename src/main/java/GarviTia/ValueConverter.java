/*
 * Each getter tries the value's own Java type first and otherwise parses the value's trimmed text.
 * The integral getters all go through getValueAsLong, whose non-integral path goes through
 * getValueAsDouble. A failed parse gives the default.
 */
package GarviTia;

import java.math.BigDecimal;

/**
 * Converts the argument values of a function. A null value, or one that does not convert,
 * gives the default.
 */
public class ValueConverter {
    static final ValueConverter INSTANCE = new ValueConverter();

    public static String getValueAsString(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 gives "1000", not
            // "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static double getValueAsDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            // Double.parseDouble also accepts texts such as "NaN" and "Infinity".
            return value == null ? defaultValue : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float getValueAsFloat(Object value, float defaultValue) {
        return value instanceof Number ? ((Number) value).floatValue() : (float) getValueAsDouble(value, defaultValue);
    }

    public static long getValueAsLong(Object value, long defaultValue) {
        // Integral numbers skip the double, so large values keep every digit; 2^53 + 1 would round
        // to 2^53 as a double. A BigInteger keeps only its low 64 bits.
        if (value instanceof Number && !(value instanceof Double || value instanceof Float || value instanceof BigDecimal)) {
            return ((Number) value).longValue();
        }
        // NaN marks failure, so text that does not parse, or that reads as NaN, gives the default.
        // (long) truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3, and values out of
        // range clamp to the long limits.
        double number = getValueAsDouble(value, Double.NaN);
        return Double.isNaN(number) ? defaultValue : (long) number;
    }

    public static int getValueAsInt(Object value, int defaultValue) {
        // The cast keeps the low 32 bits, so 4294967297 gives 1.
        return (int) getValueAsLong(value, defaultValue);
    }

    public static short getValueAsShort(Object value, short defaultValue) {
        // The cast keeps the low 16 bits, so 65537 gives 1.
        return (short) getValueAsLong(value, defaultValue);
    }

    /**
     * Dates, timestamps and date texts give a new RsbDateTime, so the caller may change it.
     */
    public static RsbDateTime getValueAsRSBDateTime(Object value, RsbDateTime defaultValue) {
        try {
            if (value instanceof RsbDateTime) {
                String pattern = "yyyy-MM-dd HH:mm:ss.fffffff";
                // The value is written out with this pattern and the text parsed back, so the
                // result is a separate object.
                return RsbDateTime.parse(((RsbDateTime) value).format(pattern), pattern);
            }
            // Tested before java.util.Date because Timestamp extends Date.
            if (value instanceof java.sql.Timestamp) {
                return new RsbDateTime((java.sql.Timestamp) value);
            }
            if (value instanceof java.util.Date) {
                return new RsbDateTime(((java.util.Date) value).getTime());
            }
            return value == null ? defaultValue : RsbDateTime.parse(value.toString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
