/*
 * Holds an immutable typed constant and converts it on demand. Each constructor derives the tag it
 * is not given. The two-argument form infers the java.sql.Types code from the SqlValueType and,
 * for numbers, from the value's Java class or digit count. The three-argument form maps a Types
 * code back to a SqlValueType. The readers turn the value into text, an int or a boolean with a
 * caller's default, and all text passes through toText.
 */
package cdata.sql;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A typed constant: the value type, the java.sql.Types code and the value object itself. The text
 * given to the three-argument constructor, when not null, is the value's string form.
 */
public class SqlValue {
    private static final SqlValue NULL_VALUE = new SqlValue(SqlValueType.NULL, null);

    private final SqlValueType valueType;
    private final int dataType;
    private final Object value;
    private final String text;

    public SqlValue(SqlValueType valueType, Object value) {
        this.valueType = valueType;
        this.value = value;
        this.text = null;
        this.dataType = dataTypeOf(valueType, value);
    }

    public SqlValue(int dataType, Object value, String text) {
        this.dataType = dataType;
        this.value = value;
        this.text = text;
        // A null value always makes the tag NULL while dataType stays as passed: (Types.INTEGER,
        // null, text) gives a NULL value whose getDataType is still INTEGER.
        this.valueType = value == null ? SqlValueType.NULL : valueTypeOf(dataType);
    }

    /** The shared NULL value; callers may compare with it by identity. */
    public static SqlValue getNullValueInstance() {
        return NULL_VALUE;
    }

    public SqlValueType getValueType() {
        return valueType;
    }

    public int getDataType() {
        return dataType;
    }

    public Object getOriginalValue() {
        return value;
    }

    /** The value as text: def for NULL; whole doubles print without a fraction (3.0 gives "3"). */
    public String getValueAsString(String def) {
        if (value == null)
            return def;
        return text != null ? text : toText(value);
    }

    public int getValueAsInt(int def) {
        // Numbers truncate (2.9 gives 2); other values go through their text, so " 7.9 " parses as
        // BigDecimal 7.9 and gives 7, and text that BigDecimal rejects, such as abc, gives def.
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            return new BigDecimal(getValueAsString("").trim()).intValue();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Booleans, numbers (non-zero is true) and the texts true/false; def otherwise. */
    public boolean getValueAsBool(boolean def) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String s = getValueAsString("").trim();
        // The texts 1 and 0 count as well, so a string 1 gives true; other text, such as yes,
        // gives def.
        if (s.equalsIgnoreCase("true") || s.equals("1"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equals("0"))
            return false;
        return def;
    }

    /**
     * A raw parameter value as text: def for null; a date with a pattern as valueFormat is
     * formatted with it in the locale.
     */
    public static String getValueAsString(Object value, String def, Object valueFormat, Locale locale) {
        if (value == null)
            return def;
        if (value instanceof java.util.Date && valueFormat instanceof String && !((String) valueFormat).isEmpty())
            return new SimpleDateFormat((String) valueFormat, locale == null ? Locale.ROOT : locale).format(value);
        return toText(value);
    }

    private static String toText(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole doubles and floats below 1e15 in magnitude print as a long: 3.0 gives 3 and
            // -42.0 gives -42, while 2.5, NaN, infinities and 1e15 keep their toString form; the
            // bound keeps the cast well inside long range.
            if (!Double.isInfinite(d) && !Double.isNaN(d) && d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
        }
        return value.toString();
    }

    private static int dataTypeOf(SqlValueType type, Object value) {
        switch (type) {
            case NULL:
                return Types.NULL;
            case STRING:
                return Types.VARCHAR;
            case DATETIME:
                return Types.TIMESTAMP;
            case BOOLEAN:
                return Types.BOOLEAN;
            case NUMBER:
                if (value instanceof Integer || value instanceof Short || value instanceof Byte)
                    return Types.INTEGER;
                if (value instanceof Long)
                    return Types.BIGINT;
                if (value instanceof Number)
                    return Types.DOUBLE;
                // Other values are classified by their trimmed text. Up to 9 digits (123) gives
                // INTEGER and 10 to 18 digits (12345678901) gives BIGINT, counts that an int and a
                // long can always hold. More digits give DECIMAL, and a point or exponent (1.5)
                // gives DOUBLE.
                String s = value == null ? "" : value.toString().trim();
                if (s.matches("[-+]?\\d{1,9}"))
                    return Types.INTEGER;
                if (s.matches("[-+]?\\d{10,18}"))
                    return Types.BIGINT;
                return s.matches("[-+]?\\d+") ? Types.DECIMAL : Types.DOUBLE;
            default:
                // UNKNOWN and BINARY get Types.OTHER, which valueTypeOf maps to UNKNOWN, so a
                // BINARY tag does not survive that round trip.
                return Types.OTHER;
        }
    }

    private static SqlValueType valueTypeOf(int dataType) {
        switch (dataType) {
            case Types.NULL:
                return SqlValueType.NULL;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return SqlValueType.STRING;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return SqlValueType.NUMBER;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return SqlValueType.DATETIME;
            case Types.BIT: case Types.BOOLEAN:
                return SqlValueType.BOOLEAN;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return SqlValueType.BINARY;
            default:
                return SqlValueType.UNKNOWN;
        }
    }
}
