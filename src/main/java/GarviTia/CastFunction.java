/*
 * Converts one value to a named SQL type. The type text is upper-cased and split into a base name
 * and optional size arguments, and the base name chooses the conversion. Any range or
 * number-format failure becomes one conversion error naming the value and the type. Null input
 * returns null before the type is read.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * CAST(value AS type): the arguments are the value and the type name, such as INT, VARCHAR(20)
 * or DECIMAL(10,2). A value that does not convert is an error.
 */
public class CastFunction extends FunctionBase {
    public CastFunction() {
        this(false);
    }

    public CastFunction(boolean serverSide) {
        super("CAST", -99, 2, 2);
        this.serverSide = serverSide;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        Object value = args[0];
        if (isNull(value)) {
            return null;
        }
        String type = ValueConverter.getValueAsString(args[1], "").trim().toUpperCase();
        int open = type.indexOf('(');
        // For "DECIMAL(10,2)", open is 7, size becomes ["10","2"] and base becomes "DECIMAL"; a
        // type without parentheses gets an empty size array.
        String[] size = open < 0 ? new String[0] : type.substring(open + 1, type.lastIndexOf(')')).split(",");
        String base = open < 0 ? type : type.substring(0, open).trim();
        String text = ValueConverter.getValueAsString(value, "").trim();
        try {
            switch (base) {
                case "INT": case "INTEGER": case "SMALLINT": case "TINYINT":
                    // intValueExact throws ArithmeticException for a fraction or a value outside
                    // int range, and the catch below turns that into the conversion error;
                    // SMALLINT and TINYINT get the same int range.
                    return integral(value, text).intValueExact();
                case "BIGINT": case "LONG":
                    return integral(value, text).longValueExact();
                case "FLOAT": case "DOUBLE": case "REAL":
                    return toNumber(value, text).doubleValue();
                case "DECIMAL": case "NUMERIC": case "MONEY":
                    BigDecimal number = toNumber(value, text);
                    // Only a second size argument sets the scale, rounding half up, so a double
                    // 2.345 cast to DECIMAL(10,2) gives 2.35; DECIMAL(10) keeps the value's own
                    // scale.
                    return size.length > 1 ? number.setScale(Integer.parseInt(size[1].trim()), RoundingMode.HALF_UP) : number;
                case "BIT": case "BOOLEAN": case "BOOL":
                    return CaseFunction.isTrue(value);
                case "DATE": case "DATETIME": case "DATETIME2": case "TIMESTAMP": case "TIME": case "SMALLDATETIME":
                    RsbDateTime date = ValueConverter.getValueAsRSBDateTime(value, null);
                    if (date != null) {
                        return date;
                    }
                    // A date value that does not convert breaks out to the conversion error
                    // instead of returning null.
                    break;
                default:
                    if (base.endsWith("CHAR") || base.endsWith("TEXT") || base.equals("STRING")) {
                        String s = ValueConverter.getValueAsString(value, null);
                        // No size, or a size of MAX, means no cut; VARCHAR(3) cuts "abcdef" to
                        // "abc".
                        int length = size.length > 0 && !"MAX".equals(size[0].trim()) ? Integer.parseInt(size[0].trim()) : -1;
                        return length >= 0 && s.length() > length ? s.substring(0, length) : s;
                    }
                    // An unknown base type is reported as unsupported rather than as a bad value.
                    throw new SqlException("CAST", "The data type " + type + " is not supported.");
            }
        } catch (ArithmeticException | NumberFormatException e) {
            // falls through to the conversion error
        }
        throw new SqlException("CAST", "The value '" + text + "' cannot be converted to " + type + ".");
    }

    /**
     * Doubles and floats go through BigDecimal.valueOf, so a double 0.1 becomes 0.1 and not its
     * full binary expansion. Other numbers parse from toString, and non-numbers parse from the
     * trimmed text, which throws NumberFormatException when it is not numeric.
     */
    private static BigDecimal toNumber(Object value, String text) {
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        return new BigDecimal(value instanceof Number ? value.toString() : text);
    }

    /**
     * A number keeps its integer part; a text with a fraction does not convert.
     */
    private static BigDecimal integral(Object value, String text) {
        BigDecimal number = toNumber(value, text);
        // A number 7.9 truncates to 7 and -7.9 to -7, whereas the text "7.9" keeps its fraction so
        // that intValueExact rejects it.
        return value instanceof Number ? number.setScale(0, RoundingMode.DOWN) : number;
    }
}
