/*
 * Keeps one shared instance, which holds no state; format passes its fixed pattern to the value's
 * own format method.
 */
package GarviTia;

/**
 * Writes a date-time as a SQL literal value, yyyy-MM-dd HH:mm:ss.
 */
public class DateFormatter {
    private static final DateFormatter INSTANCE = new DateFormatter();

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    public String format(RsbDateTime value) {
        return value.format("yyyy-MM-dd HH:mm:ss");
    }
}
