/*
 * Converts between values and text. format picks the output by the value's Java class, while parse
 * picks the Java class from a java.sql.Types code and wraps any failure in a single SqlException.
 * The shared instances differ only in binary handling, set by the formatBinary and parseBinary
 * pair; the formatters are immutable, so both instances can be shared.
 */
package GarviTia;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Converts values between their text form and the Java value of a java.sql.Types code.
 * Dates are yyyy-MM-dd, times HH:mm:ss[.f], timestamps yyyy-MM-dd HH:mm:ss[.f] (a 'T' is also
 * read), GUIDs (code 66647) the usual 8-4-4-4-12 form. DEFAULT writes binary as Base64, NUMERIC
 * (the form of numeric literals) as hexadecimal.
 */
public class TypeConverter {
    public static final TypeConverter DEFAULT = new TypeConverter();
    public static final TypeConverter NUMERIC = new NumericConverter();

    /**
     * Prints 0 to 9 fraction digits, with the point only when there is a fraction: with half a
     * second, 12:30:00 prints 12:30:00.5.
     */
    private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder().appendPattern("HH:mm:ss")
        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter();
    private static final DateTimeFormatter TIMESTAMP = new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE)
        .appendLiteral(' ').append(TIME).toFormatter();

    /**
     * The text form of a value; null for null.
     */
    public String format(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return this.formatBinary((byte[])value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, so 1E+3 prints as 1000.
            return ((BigDecimal)value).toPlainString();
        }
        // Timestamp is checked before Date and Time, and all three before java.util.Date, because
        // these java.sql classes extend java.util.Date.
        if (value instanceof Timestamp) {
            return TIMESTAMP.format(((Timestamp)value).toLocalDateTime());
        }
        if (value instanceof Date || value instanceof Time) {
            return value.toString();
        }
        if (value instanceof java.util.Date) {
            return TIMESTAMP.format(new Timestamp(((java.util.Date)value).getTime()).toLocalDateTime());
        }
        if (value instanceof LocalDateTime) {
            return TIMESTAMP.format((LocalDateTime)value);
        }
        if (value instanceof LocalTime) {
            return TIME.format((LocalTime)value);
        }
        return value.toString();
    }

    /**
     * The stored form of a value: its text.
     */
    public Object convert(Object value) {
        return this.format(value);
    }

    public Object convert(String text, int type, int scale) throws SqlException {
        return this.parse(text, type, scale);
    }

    /**
     * The value of the text as the given type. Text types keep the text as is; for the others
     * blank text is null. A scale above 0 rounds (half up) decimal and floating values.
     */
    public Object parse(String text, int type, int scale) throws SqlException {
        if (text == null) {
            return null;
        }
        switch (type) {
            // CHAR, VARCHAR, LONGVARCHAR, NCHAR, NVARCHAR, LONGNVARCHAR, CLOB and NCLOB keep the
            // text untrimmed, so blank text stays blank rather than null.
            case 1: case 12: case -1: case -15: case -9: case -16: case 2005: case 2011:
                return text;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            switch (type) {
                case -7: case 16:
                    // Only true, false (in any case), 1 and 0 are read; anything else, such as
                    // yes, fails.
                    if (s.equalsIgnoreCase("true") || s.equals("1")) {
                        return Boolean.TRUE;
                    }
                    if (s.equalsIgnoreCase("false") || s.equals("0")) {
                        return Boolean.FALSE;
                    }
                    throw new IllegalArgumentException(s);
                case -6: case 5: case 4:
                    // Integer types go through BigDecimal, so 12.0 gives 12, while 12.5 or a value
                    // outside int range fails; TINYINT and SMALLINT also come back as Integer.
                    return new BigDecimal(s).intValueExact();
                case -5:
                    return new BigDecimal(s).longValueExact();
                case 7:
                    // Example with scale 2: 1.235 rounds half up to 1.24 before the float
                    // conversion.
                    return scale > 0 ? round(s, scale).floatValue() : Float.valueOf(s);
                case 6: case 8:
                    return scale > 0 ? round(s, scale).doubleValue() : Double.valueOf(s);
                case 2: case 3:
                    return scale > 0 ? round(s, scale) : new BigDecimal(s);
                case 91:
                    // Longer text keeps only its first ten characters, so a timestamp string
                    // yields its date part.
                    return Date.valueOf(LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s));
                case 92:
                    // Text longer than ten characters with a dash at index 4 is taken as date plus
                    // time and read from index 11; java.sql.Time drops fractions of a second.
                    return Time.valueOf(LocalTime.parse(s.length() > 10 && s.charAt(4) == '-' ? s.substring(11) : s));
                case 93:
                    // Ten characters are read as a date at midnight; otherwise spaces become T for
                    // the ISO parser, so both separators are accepted.
                    return Timestamp.valueOf(s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.replace(' ', 'T')));
                case -2: case -3: case -4: case 2004:
                    return this.parseBinary(s);
                case JdbcTypeNames.UUID:
                    return UUID.fromString(s);
                default:
                    // Unlisted codes return the original, untrimmed text.
                    return text;
            }
        }
        catch (RuntimeException x) {
            // Number, date, Base64 and arithmetic failures are all reported the same way, and the
            // message shows the untrimmed input.
            throw new SqlException("TypeConverter", "Unable to convert the value '" + text + "' to the type " + JdbcTypeNames.getTypeName(type) + ".", x);
        }
    }

    private static BigDecimal round(String s, int scale) {
        // HALF_UP with scale 1 turns 0.25 into 0.3 and -0.25 into -0.3.
        return new BigDecimal(s).setScale(scale, RoundingMode.HALF_UP);
    }

    protected String formatBinary(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    protected byte[] parseBinary(String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * Binary as hexadecimal digits, read with or without a 0x prefix.
     */
    public static class NumericConverter extends TypeConverter {

        /**
         * Upper-case hexadecimal digits of a byte[].
         */
        public static String toHex(Object value) {
            // A value that is not a byte[] throws ClassCastException.
            return HexFormat.of().withUpperCase().formatHex((byte[])value);
        }

        @Override
        protected String formatBinary(byte[] value) {
            return toHex(value);
        }

        @Override
        protected byte[] parseBinary(String text) {
            // parseHex needs an even number of digits: 0x1A2B gives two bytes, while 1A2 fails.
            return HexFormat.of().parseHex(text.startsWith("0x") || text.startsWith("0X") ? text.substring(2) : text);
        }
    }
}
