/*
 * Writes log entries to files whose names carry the current date, week number or month name,
 * filtered by level. log2 drops entries above the configured level. For each remaining entry it
 * builds the file name with buildLogFileName, opens that file through LogOutputs and hands the
 * translated message to a new StreamLogger. logBytes first turns a byte range into a hex dump.
 * stackTraceToString renders a throwable and its cause chain, trimming the frames each cause
 * shares with the trace that encloses it and stopping at a cause already printed.
 */
package GarviTia;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class FileLogger2 implements LogSink {
    /**
     * Levels are compared as numbers: an entry is written only when its level is at most the
     * configured one.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_DEBUG = 3;

    public static final int ROLL_NONE = 0;
    public static final int ROLL_DAILY = 1;
    public static final int ROLL_WEEKLY = 2;
    public static final int ROLL_MONTHLY = 3;

    /**
     * formatMessage fills the placeholders by position; the extension goes directly after the last
     * field, with no separator added here.
     */
    private static String fileNamePattern = "{0}_{1}_{2}_{3}{4}";
    private static String weeklyNamePattern = "{0}_Week_{1}{2}";
    private static String dailyNamePattern = "{0}_{1}{2}";

    private String logFilePath;

    private int logLevel;

    private int rollPeriod;

    private static final String CAUSED_BY = "Caused by: ";

    public FileLogger2(String logfile, int logLevel, int rollPeriod) {
        this.logFilePath = logfile;
        this.logLevel = logLevel;
        this.rollPeriod = rollPeriod;
    }

    @Override
    public void log2(int level, String message, String body) {
        if (level <= this.logLevel) {
            String filename = getLogFileName();
            // The name is rebuilt for each entry, so once the date, week or month changes, entries
            // go to a new file.
            new StreamLogger(LogOutputs.open(filename, this.logLevel, null)).log(level, Messages2.DEFAULT.get(message), body);
        }
    }

    @Override
    public void logBytes(int level, String header, String message, byte data[], int posn, int length) {
        if (level <= this.logLevel) {
            log2(level, header, toHexDump(data, posn, length));
        }
    }

    private String getLogFileName() {
        return FileLogger2.buildLogFileName(this.logFilePath, this.rollPeriod);
    }

    /**
     * Returns an empty string when logFilePath is empty. Otherwise the name is the directory of
     * the absolute path plus the base name, followed by fields chosen by rollPeriod. Daily and any
     * other value give base_year_month_day, with unpadded numbers; weekly gives base_Week_N;
     * monthly gives base_ followed by the three-letter month name. For example, logs/app.log in
     * month 3 on day 5 with a daily roll gives <absolute logs dir>/app_<year>_3_5, followed by the
     * extension.
     */
    public static String buildLogFileName(String logFilePath, int rollPeriod) {
        String months[] = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String fileName = "";

        if (!StringUtils2.isEmpty(logFilePath)) {
            RsbDateTime today = RsbDateTime.now();
            int todayYear = today.getYear();
            int todayMonth = today.getMonth();
            // getMonth must return 1 to 12 here, since month - 1 indexes the twelve names; month 3
            // maps to Mar.
            String todayMonthName = months[todayMonth - 1];
            int todayDay = today.getDay();

            // The week number comes from a separate Calendar read, whose default locale sets where
            // week 1 starts.
            int todayWeek = (Calendar.getInstance()).get(Calendar.WEEK_OF_YEAR);
            File logFile = new File(logFilePath);

            String appName = "";
            try {
                // On failure the name begins right after the separator, as in <dir>/_<year>_3_5.
                appName = StringUtils2.getBaseName(logFilePath);
            } catch (Exception ex) {
                // the name part stays empty
            }

            String folderPath = (StringUtils2.getDirectory(logFile.getAbsolutePath())) + File.separator + appName;
            String ext = StringUtils2.getExtension(logFilePath);

            if (rollPeriod == ROLL_DAILY) {
                fileName = StringUtils2.formatMessage(fileNamePattern, new String[]{folderPath + "", "" + todayYear, "" + todayMonth, "" + todayDay, ext});
            } else if (rollPeriod == ROLL_WEEKLY) {
                fileName = StringUtils2.formatMessage(weeklyNamePattern, new String[]{folderPath, "" + todayWeek, ext});
            } else if (rollPeriod == ROLL_MONTHLY) {
                fileName = StringUtils2.formatMessage(dailyNamePattern, new String[]{folderPath, todayMonthName, ext});
            } else {
                fileName = StringUtils2.formatMessage(fileNamePattern, new String[]{folderPath + "", "" + todayYear, "" + todayMonth, "" + todayDay, ext});
            }
        }

        return fileName;
    }

    /**
     * Renders length bytes, starting at data[offset], as two-digit uppercase hex separated by
     * spaces, with a line break after every 16th byte. The caller must keep offset + length within
     * the array.
     */
    public static String toHexDump(byte data[], int offset, int length) {
        if (data == null) return " (N/A)";
        final StringBuilder buffer = new StringBuilder();
        final int dataSize = length;
        for (int pos = 0; pos < dataSize; ++pos) {
            byte bite = data[pos + offset];
            // Values 0 to 15 need a manual leading zero. %X prints a negative byte as unsigned, so
            // {10, -1} becomes "0A FF".
            if (bite >= 0 && bite <= 15) {
                buffer.append(String.format("0%X", bite));
            } else {
                buffer.append(String.format("%X", bite));
            }

            // After a 16th byte that has more bytes following it, the space comes before the line
            // break and stays at the end of that line.
            if (pos + 1 < dataSize) {
                buffer.append(" ");
            }
            if ((pos + 1) % 16 == 0) {
                buffer.append(StringUtils2.NEWLINE);
            }
        }
        return buffer.toString();
    }

    public static String stackTraceToString(Throwable thrw) {
        StringBuilder sb = new StringBuilder();
        appendStackTrace(sb, thrw);
        return sb.toString();
    }

    /**
     * Prints the message (a null message as "null"), then each frame indented by a tab, then walks
     * the cause chain through appendCause.
     */
    private static void appendStackTrace(StringBuilder sb, Throwable thrw) {
        String elempad = "\t";

        sb.append(thrw.getMessage()).append(StringUtils2.NEWLINE);

        // The identity set records each throwable already printed, so a cause chain that loops
        // back ends with a marker instead of recursing without end; distinct but equal throwables
        // still count as different.
        Set set = Collections.newSetFromMap(new IdentityHashMap());
        set.add(thrw);

        StackTraceElement enclosingTrace[] =
                thrw.getStackTrace() != null ? thrw.getStackTrace() : new StackTraceElement[]{};

        for (StackTraceElement elem : enclosingTrace) {
            sb.append(elempad + "at " + elem).append(StringUtils2.NEWLINE);
        }

        Throwable cause = thrw.getCause();
        if (cause != null) {
            appendCause(sb, cause, "Caused by: ", enclosingTrace, set);
        }
    }

    /**
     * Prints one cause with the given prefix, then recurses into its own cause. Each call passes
     * this cause's full trace as the next enclosing trace and shares the same set.
     */
    private static void appendCause(StringBuilder sb, Throwable thrw, String causeword, StackTraceElement enclosingTrace[]
            , Set<Throwable> set) {
        String elempad = "\t";
        String moreword = "... ";
        String openbrk = "[";
        String closebrk = "]";

        int j;
        if (set.contains(thrw)) {
            sb.append(elempad + openbrk + "CIRCULAR REFERENCE:" + thrw.getMessage() + closebrk).append(StringUtils2.NEWLINE);
            return;
        } else {
            set.add(thrw);

            StackTraceElement cause[] =
                    thrw.getStackTrace() != null ? thrw.getStackTrace() : new StackTraceElement[]{};
            // skip the frames this trace shares with the enclosing one
            for (j = cause.length - 1; j >= 0 && enclosingTrace.length - 1 >= 0; ) {
                if (!cause[j].equals(enclosingTrace[enclosingTrace.length - 1])) {
                    break;
                }
                j--;
                enclosingTrace = Arrays.copyOf(enclosingTrace, enclosingTrace.length - 1);
            }

            // consec counts the shared tail frames. A 5-frame cause whose last 3 frames match
            // leaves j = 1, so frames 0 and 1 are printed, then "... 3 more".
            int consec = cause.length - 1 - j;

            sb.append(causeword).append(thrw.getMessage()).append(StringUtils2.NEWLINE);
            for (int i = 0; i <= j; i++) {
                sb.append(elempad + "at " + cause[i]).append(StringUtils2.NEWLINE);
            }

            if (consec != 0) {
                sb.append(elempad + moreword + consec + " more").append(StringUtils2.NEWLINE);
            }

            Throwable ourCause = thrw.getCause();
            if (ourCause != null) {
                appendCause(sb, ourCause, "Caused by: ", cause, set);
            }
            return;
        }
    }
}
