/*
 * Wraps a LocalDateTime and a UTC flag, and writes and reads text with .NET style specifiers.
 * format and parse(String, String) share expand, which maps a one-letter standard format to its
 * pattern, and run, which measures a run of one specifier letter. format turns each run into text
 * through field. parse walks the same pattern with one shared position advanced by expect, match,
 * digits and fraction. parse(String) keeps the first PARSE_PATTERNS entry that consumes the whole
 * text.
 */
package GarviTia;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * A date and time with .NET style format strings, over java.time. The month is 1-based and the
 * day of week counts from 0 = Sunday. addDays and shift change the value in place. Names are
 * English.
 */
public class RsbDateTime {
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    /**
     * The specifier letters: a run of any of them is one field, and every other character is
     * copied or matched literally.
     */
    private static final String FIELDS = "yMdHhmsft";
    /**
     * A one-letter format listed here is replaced by the pattern at the same index of
     * STANDARD_PATTERNS, so "d" gives "MM/dd/yyyy" and "G" gives "MM/dd/yyyy HH:mm:ss".
     */
    private static final String STANDARD = "dDfFgGrRstT";
    private static final String[] STANDARD_PATTERNS = {"MM/dd/yyyy", "dddd, dd MMMM yyyy", "dddd, dd MMMM yyyy HH:mm",
            "dddd, dd MMMM yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy HH:mm:ss",
            "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'", "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'",
            "yyyy'-'MM'-'dd'T'HH':'mm':'ss", "HH:mm", "HH:mm:ss"};
    // The forms parse(String) tries in turn; seconds may carry a fraction in each.
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "s", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "r", "G", "g", "d", "MM/dd/yyyy hh:mm:ss tt", "F", "D"};

    private LocalDateTime value;
    /**
     * Set only by the private constructor; it selects the zone toInstant uses, UTC or the system
     * default.
     */
    private boolean utc;

    public RsbDateTime() {
        this(LocalDateTime.now(), false);
    }

    public RsbDateTime(int year, int month, int day) {
        this(LocalDateTime.of(year, month, day, 0, 0), false);
    }

    public RsbDateTime(int year, int month, int day, int hour, int minute, int second) {
        this(LocalDateTime.of(year, month, day, hour, minute, second), false);
    }

    /**
     * Milliseconds since 1970-01-01 UTC, as local time.
     */
    public RsbDateTime(long millis) {
        // The instant is read in the system default zone, so the same millis give different fields
        // under different default zones.
        this(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()), false);
    }

    public RsbDateTime(Timestamp timestamp) {
        this(timestamp.toLocalDateTime(), false);
    }

    private RsbDateTime(LocalDateTime value, boolean utc) {
        this.value = value;
        this.utc = utc;
    }

    public static RsbDateTime now() {
        return new RsbDateTime();
    }

    public int getYear() { return value.getYear(); }

    public int getMonth() { return value.getMonthValue(); }

    public int getDay() { return value.getDayOfMonth(); }

    public int getDayOfMonth() { return value.getDayOfMonth(); }

    public int getDayOfYear() { return value.getDayOfYear(); }

    /**
     * DayOfWeek runs from 1 = Monday to 7 = Sunday, so % 7 maps Sunday to 0 and leaves Monday to
     * Saturday as 1 to 6.
     */
    public int getDayOfWeek() { return value.getDayOfWeek().getValue() % 7; }

    public int getHour() { return value.getHour(); }

    public int getMinute() { return value.getMinute(); }

    public int getSecond() { return value.getSecond(); }

    public int getMillisecond() { return value.getNano() / 1000000; }

    public int getDaysInMonth() { return value.toLocalDate().lengthOfMonth(); }

    public void addDays(int days) {
        value = value.plusDays(days);
    }

    /**
     * Moves by whole months; the day is clipped to the length of the new month.
     */
    public void shift(int months) {
        // Example: January 31 shifted by one month becomes February 28, or February 29 in a leap
        // year.
        value = value.plusMonths(months);
    }

    /**
     * A local value is converted from the default time zone; a UTC value is copied.
     */
    public RsbDateTime toUtc() {
        if (utc) return new RsbDateTime(value, true);
        // Reads the local fields as system-default time and takes the same instant's fields in
        // UTC, so isEqualTo still finds the copy equal to the original.
        return new RsbDateTime(value.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
    }

    public boolean isEqualTo(RsbDateTime other) {
        // Compares instants, not fields, so a local value equals its UTC copy; null gives false.
        return other != null && toInstant().equals(other.toInstant());
    }

    public Date toDate() {
        return Date.from(toInstant());
    }

    private Instant toInstant() {
        return value.atZone(utc ? ZoneOffset.UTC : ZoneId.systemDefault()).toInstant();
    }

    /**
     * A null or empty format gives "G"; a one-letter standard format is expanded. Quoted text and
     * characters that are no specifier are copied.
     */
    public String format(String format) {
        String f = expand(format);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            if (c == '\'' || c == '"') {
                int end = f.indexOf(c, i + 1);
                // An unclosed quote takes the rest of the format as literal text.
                if (end < 0) end = f.length();
                sb.append(f, i + 1, end);
                i = end + 1;
            } else if (c == '\\' && i + 1 < f.length()) {
                sb.append(f.charAt(i + 1));
                i += 2;
            } else if (FIELDS.indexOf(c) < 0) {
                // A '%' is dropped, so "%d" formats just the day number, where "d" alone would
                // expand to the short date.
                if (c != '%') sb.append(c);
                i++;
            } else {
                // The whole run is one field, so "MMM" consumes three letters and writes the short
                // month name.
                int n = run(f, i);
                sb.append(field(c, n));
                i += n;
            }
        }
        return sb.toString();
    }

    /**
     * The text form values take in conversions (TypeConverter, ValueConverter): yyyy-MM-dd
     * HH:mm:ss, with seven fraction digits when there is a fraction; parse reads it back.
     */
    @Override
    public String toString() {
        // Example: 500 ms past the second gives ".5000000", which parse reads back as the fraction
        // after ss in its first pattern.
        return format(value.getNano() == 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.fffffff");
    }

    private String field(char c, int n) {
        switch (c) {
            case 'y':
                // For year 2005, "y" gives "5", "yy" gives "05", "yyyy" gives "2005" and "yyyyy"
                // gives "02005".
                return n == 1 ? String.valueOf(value.getYear() % 100) : pad(n == 2 ? value.getYear() % 100 : value.getYear(), n);
            case 'M':
                return n <= 2 ? pad(getMonth(), n) : name(MONTHS[getMonth() - 1], n);
            case 'd':
                // Three or more d's write the weekday name, not the day of the month.
                return n <= 2 ? pad(getDay(), n) : name(DAYS[getDayOfWeek()], n);
            case 'H':
                // Runs longer than two are written as two digits but still consumed whole.
                return pad(getHour(), Math.min(n, 2));
            case 'h':
                // Hours 0 and 12 both give 12, and hour 13 gives 1.
                return pad(getHour() % 12 == 0 ? 12 : getHour() % 12, Math.min(n, 2));
            case 'm':
                return pad(getMinute(), Math.min(n, 2));
            case 's':
                return pad(getSecond(), Math.min(n, 2));
            case 'f':
                // Takes the leading digits of the nine-digit nanoseconds: 120000000 with "ff"
                // gives "12", and at most nine digits are written.
                return pad(value.getNano(), 9).substring(0, Math.min(n, 9));
            default:
                // Only 't' reaches this case, because every other specifier letter has its own
                // case.
                String ampm = getHour() < 12 ? "AM" : "PM";
                return n == 1 ? ampm.substring(0, 1) : ampm;
        }
    }

    public static RsbDateTime parse(String s) {
        String text = s.trim();
        for (String pattern : PARSE_PATTERNS) {
            try {
                // The first pattern whose parse consumes all the text wins; "2020-01-02" fails the
                // first three forms and matches "yyyy-MM-dd". Format mismatches and the
                // DateTimeException of an impossible date such as February 30 are both
                // RuntimeExceptions, so either one moves on to the next form.
                return parse(text, pattern);
            } catch (RuntimeException ex) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("String was not recognized as a valid DateTime: " + s);
    }

    /**
     * Reads s in the given format, with the specifiers format writes. Day names are read and
     * skipped; two-digit years below 30 fall in the 2000s.
     */
    public static RsbDateTime parse(String s, String format) {
        String f = expand(format);
        // year, month, day, hour, minute, second, nano, AM/PM (-1 none, 0 AM, 1 PM)
        int[] v = {1, 1, 1, 0, 0, 0, 0, -1};
        // pos is a one-element array so the helpers can advance the shared read position. Fields
        // the format lacks keep the defaults in v, so "HH:mm" alone yields year 1, January 1.
        int[] pos = {0};
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            if (c == '\'' || c == '"') {
                int end = f.indexOf(c, i + 1);
                if (end < 0) end = f.length();
                expect(s, pos, f.substring(i + 1, end));
                i = end + 1;
            } else if (c == '\\' && i + 1 < f.length()) {
                expect(s, pos, f.substring(i + 1, i + 2));
                i += 2;
            } else if (FIELDS.indexOf(c) < 0) {
                if (c != '%') expect(s, pos, String.valueOf(c));
                i++;
            } else {
                int n = run(f, i);
                i += n;
                // Day names are matched only to move past them; the day number comes from a
                // numeric d field.
                if ((c == 'M' || c == 'd') && n >= 3) {
                    int index = match(s, pos, c == 'M' ? MONTHS : DAYS, n);
                    if (c == 'M') v[1] = index + 1;
                } else if (c == 't') {
                    // "t" reads one letter, A or P; "tt" and longer read AM or PM whole, because
                    // match compares full names from a length of four.
                    v[7] = match(s, pos, new String[]{"AM", "PM"}, n == 1 ? 1 : 4);
                } else if (c == 'f') {
                    v[6] = fraction(s, pos, n);
                } else {
                    // Numeric fields take at most two digits, and years of three or more letters
                    // take up to their run length, at least four. One digit suffices, so
                    // "1/2/2020" parses with "MM/dd/yyyy".
                    int number = digits(s, pos, c == 'y' && n > 2 ? Math.max(n, 4) : 2);
                    // Example: "29" becomes 2029 and "30" becomes 1930.
                    if (c == 'y' && n <= 2) number += number < 30 ? 2000 : 1900;
                    // The position in "yMdHms" is the slot in v; h shares the hour slot with H and
                    // is adjusted by AM/PM below.
                    v["yMdHms".indexOf(c == 'h' ? 'H' : c)] = number;
                    // A '.' after the seconds starts a fraction of any length, unless the format
                    // puts a '.' next itself, so "ss.fff" leaves the dot to be matched as a
                    // literal.
                    if (c == 's' && pos[0] < s.length() && s.charAt(pos[0]) == '.' && (i >= f.length() || f.charAt(i) != '.')) {
                        pos[0]++;
                        v[6] = fraction(s, pos, 0);
                    }
                }
            }
        }
        // Leftover text fails the parse, which is what lets parse(String) reject a pattern that
        // covers only part of the text.
        if (pos[0] != s.length()) throw new IllegalArgumentException("Unexpected text after the date: " + s);
        // PM adds 12 below noon and AM turns 12 into 0, so "12:30 AM" gives 0:30 and "01:30 PM"
        // gives 13:30; with no t field the hour is kept.
        if (v[7] == 1 && v[3] < 12) v[3] += 12;
        if (v[7] == 0 && v[3] == 12) v[3] = 0;
        // LocalDateTime.of throws DateTimeException for impossible values such as month 13.
        return new RsbDateTime(LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5], v[6]), false);
    }

    private static String expand(String format) {
        if (format == null || format.length() == 0) format = "G";
        // Only a one-letter format can be standard; a single letter outside STANDARD, such as "y",
        // is used as a custom pattern.
        int k = format.length() == 1 ? STANDARD.indexOf(format.charAt(0)) : -1;
        return k < 0 ? format : STANDARD_PATTERNS[k];
    }

    private static int run(String f, int i) {
        // Counts how many times the letter at i repeats from i; the result is always at least 1.
        int n = 1;
        while (i + n < f.length() && f.charAt(i + n) == f.charAt(i)) n++;
        return n;
    }

    private static String pad(int number, int width) {
        // Left-pads with zeros to the width; longer numbers are kept whole.
        StringBuilder sb = new StringBuilder(String.valueOf(number));
        while (sb.length() < width) sb.insert(0, '0');
        return sb.toString();
    }

    private static String name(String full, int n) {
        return n == 3 ? full.substring(0, 3) : full;
    }

    private static void expect(String s, int[] pos, String literal) {
        // Matching ignores case, and a literal running past the end of s fails too, since
        // regionMatches then returns false.
        if (!s.regionMatches(true, pos[0], literal, 0, literal.length())) {
            throw new IllegalArgumentException("Expected '" + literal + "' at " + pos[0] + " in " + s);
        }
        pos[0] += literal.length();
    }

    private static int match(String s, int[] pos, String[] names, int n) {
        for (int k = 0; k < names.length; k++) {
            // With fewer than four letters only the first n letters of each name are compared, and
            // the first name that matches wins.
            String candidate = n >= 4 ? names[k] : names[k].substring(0, n);
            if (s.regionMatches(true, pos[0], candidate, 0, candidate.length())) {
                pos[0] += candidate.length();
                return k;
            }
        }
        throw new IllegalArgumentException("No name at " + pos[0] + " in " + s);
    }

    private static int digits(String s, int[] pos, int max) {
        int start = pos[0];
        while (pos[0] < s.length() && pos[0] - start < max && Character.isDigit(s.charAt(pos[0]))) pos[0]++;
        // Reading stops at max digits or at the first non-digit; reading no digit at all throws.
        if (pos[0] == start) throw new IllegalArgumentException("Expected a number at " + start + " in " + s);
        return Integer.parseInt(s.substring(start, pos[0]));
    }

    /**
     * Reads exactly n digits, or with n = 0 as many as follow (up to 9), as a fraction of a second
     * in nanoseconds.
     */
    private static int fraction(String s, int[] pos, int n) {
        int start = pos[0];
        digits(s, pos, n == 0 ? 9 : n);
        String d = s.substring(start, pos[0]);
        // digits may stop early, so the exact width is checked here.
        if (n > 0 && d.length() != n) throw new IllegalArgumentException("Expected " + n + " digits in " + s);
        // Right-pads to nine digits, so "5" gives 500000000 ns, half a second.
        return Integer.parseInt((d + "000000000").substring(0, 9));
    }
}
