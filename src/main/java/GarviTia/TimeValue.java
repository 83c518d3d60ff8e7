/*
 * Wraps a LocalTime built from hour, minute, second and millisecond, and prints milliseconds only
 * when they are non-zero.
 */
package GarviTia;

import java.time.LocalTime;

/**
 * A time of day without a date.
 */
public class TimeValue {
    private final LocalTime value;

    private TimeValue(LocalTime value) {
        this.value = value;
    }

    public static TimeValue create(int hour, int minute, int second, int millisecond) {
        // Milliseconds become nanoseconds; LocalTime.of throws DateTimeException for out-of-range
        // parts such as hour 24 or millisecond 1000.
        return new TimeValue(LocalTime.of(hour, minute, second, millisecond * 1000000));
    }

    /**
     * HH:mm:ss, with .SSS when there are milliseconds.
     */
    @Override
    public String toString() {
        String text = String.format("%02d:%02d:%02d", value.getHour(), value.getMinute(), value.getSecond());
        // Example: 13:05:09 with 250 ms prints 13:05:09.250.
        return value.getNano() == 0 ? text : text + String.format(".%03d", value.getNano() / 1000000);
    }
}
