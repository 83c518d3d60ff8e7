/*
 * Converts between java.sql type codes and their names through JDBCType, with UUID handled
 * separately as an extra code.
 */
package GarviTia;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Locale;

/**
 * Names of the java.sql.Types codes, and the code 66647 that the provider gives UUID columns.
 */
public class JdbcTypeNames {
    public static final int UUID = 66647;

    /**
     * The type's name ("VARCHAR", "UUID" ...); "OTHER" for an unknown code.
     */
    public static String getTypeName(int type) {
        // Checked first because JDBCType.valueOf(int) has no such code and would throw.
        if (type == UUID) {
            return "UUID";
        }
        try {
            return JDBCType.valueOf(type).getName();
        }
        catch (IllegalArgumentException x) {
            return JDBCType.OTHER.getName();
        }
    }

    /**
     * Gives the same result as getTypeName.
     */
    public static String nameOf(int type) {
        return getTypeName(type);
    }

    /**
     * The code of a type name, ignoring case and blanks; OTHER (1111) for an unknown name.
     */
    public static int getTypeCode(String name) {
        // Upper-casing with Locale.ROOT keeps the enum-name lookup independent of the default
        // locale. Only the ends are trimmed: " varchar " gives 12, but "LONG VARCHAR" gives OTHER.
        // A null name becomes "", which matches no constant and also gives OTHER.
        String key = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        if (key.equals("UUID")) {
            return UUID;
        }
        try {
            return JDBCType.valueOf(key).getVendorTypeNumber();
        }
        catch (IllegalArgumentException x) {
            return JDBCType.OTHER.getVendorTypeNumber();
        }
    }

    /**
     * TINYINT, SMALLINT, INTEGER and BIGINT.
     */
    public static boolean isIntegerType(int type) {
        return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
    }

    /**
     * NUMERIC, DECIMAL, FLOAT, REAL and DOUBLE.
     */
    public static boolean isDecimalType(int type) {
        return type == Types.NUMERIC || type == Types.DECIMAL || type == Types.FLOAT || type == Types.REAL || type == Types.DOUBLE;
    }
}
