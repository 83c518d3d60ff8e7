/*
 * Captures the current instant once, at construction, so every call on one instance describes the
 * same moment; now() formats a fresh instance.
 */
package GarviTia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The local time when it was made, formatted with SimpleDateFormat patterns.
 */
public class TimeStamper {
    private final Date time = new Date();

    public String format(String pattern) {
        // A new SimpleDateFormat is made per call, so no formatter is shared between threads.
        return new SimpleDateFormat(pattern).format(time);
    }

    /**
     * The offset of the default time zone at that time, as +HH:mm or -HH:mm.
     */
    public String getZoneOffset() {
        // Example: an offset of -12600000 ms gives -210 minutes, printed as -03:30.
        int minutes = TimeZone.getDefault().getOffset(time.getTime()) / 60000;
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String now() {
        return now("yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static String now(String pattern) {
        return new TimeStamper().format(pattern);
    }
}
