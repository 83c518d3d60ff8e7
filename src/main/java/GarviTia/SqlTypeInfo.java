/*
 * Static lookups only; the private constructor blocks instances. getPrecision and getScale give
 * defaults for a type code, and getDisplaySize turns a precision into a column width. typeOf maps
 * a value's class to a code the other methods accept.
 */
package GarviTia;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

/**
 * The usual precision, scale and display size of a java.sql.Types code, and the code of a Java
 * value.
 */
public final class SqlTypeInfo {
    private SqlTypeInfo() {
    }

    /**
     * Digits of a number, characters of a date or time; 2000 for text, binary and other values.
     */
    public static int getPrecision(int type) {
        switch (type) {
            case Types.BIT: case Types.BOOLEAN: return 1;
            case Types.TINYINT: return 3;
            case Types.SMALLINT: return 5;
            case Types.INTEGER: return 10;
            case Types.BIGINT: return 19;
            case Types.REAL: return 7;
            case Types.FLOAT: case Types.DOUBLE: return 15;
            case Types.DECIMAL: case Types.NUMERIC: return 38;
            case Types.DATE: return 10;
            case Types.TIME: return 8;
            // Characters of "yyyy-mm-dd hh:mm:ss.fff": 10 + 1 + 8 + 1 + 3 = 23, which matches the
            // scale of 3.
            case Types.TIMESTAMP: return 23;
            default: return 2000;
        }
    }

    public static int getScale(int type) {
        switch (type) {
            // Six fractional digits for DECIMAL and NUMERIC, three for TIMESTAMP; zero for every
            // other code, DOUBLE included.
            case Types.DECIMAL: case Types.NUMERIC: return 6;
            case Types.TIMESTAMP: return 3;
            default: return 0;
        }
    }

    /**
     * Characters a value needs: a sign for integers, a sign and a point for decimals.
     */
    public static int getDisplaySize(int type, int precision) {
        switch (type) {
            // With the default precisions, INTEGER gives 10 + 1 = 11 and DECIMAL 38 + 2 = 40. REAL
            // and FLOAT/DOUBLE below ignore the precision.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return precision + 1;
            case Types.DECIMAL: case Types.NUMERIC: return precision + 2;
            case Types.REAL: return 14;
            case Types.FLOAT: case Types.DOUBLE: return 24;
            default: return precision;
        }
    }

    public static int typeOf(Object value) {
        if (value == null) return Types.NULL;
        if (value instanceof String) return Types.VARCHAR;
        if (value instanceof Integer) return Types.INTEGER;
        if (value instanceof Long) return Types.BIGINT;
        if (value instanceof Short) return Types.SMALLINT;
        if (value instanceof Byte) return Types.TINYINT;
        if (value instanceof Boolean) return Types.BOOLEAN;
        if (value instanceof Double) return Types.DOUBLE;
        if (value instanceof Float) return Types.REAL;
        // BigInteger is also reported as DECIMAL.
        if (value instanceof BigDecimal || value instanceof BigInteger) return Types.DECIMAL;
        if (value instanceof java.sql.Date) return Types.DATE;
        if (value instanceof java.sql.Time) return Types.TIME;
        // java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested first.
        // java.sql.Timestamp lands here as TIMESTAMP.
        if (value instanceof java.util.Date || value instanceof RsbDateTime) return Types.TIMESTAMP;
        if (value instanceof byte[]) return Types.VARBINARY;
        // Any other class, such as Character or a List, is OTHER.
        return Types.OTHER;
    }
}
