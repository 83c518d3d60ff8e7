/*
 * Tests the logging layer. DelegatingLogger filters messages by verbosity level and module name
 * before writing to a FileLogger. FileLogger instances configured on one path share a writer until
 * the last release, and can roll over by size. FileLogger2 names its file by roll period, and
 * RsbDateTime formats and parses pattern strings. A LogSettings object forwards levels 0 to 2 to
 * an expression context's log writer.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import cdata.sql.ILogModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {
    /**
     * A typed null, so the overload taking an ILogModule is chosen for messages that have no
     * module.
     */
    private static final ILogModule NONE = null;

    @TempDir
    File dir;

    private String read(File f) throws Exception {
        // A file that was never created reads as empty text, so later contains checks fail with
        // the text shown instead of throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    void verbosityAndModuleFilter() throws Exception {
        File f = new File(dir, "v.log");
        // The file logger keeps levels up to 2, and the filter names modules separated by
        // semicolons. The Cache line at level 2 is kept, but level 3 is too detailed and Schema is
        // not in the filter. A module-less message passes, while the bracket-prefixed line written
        // straight to the FileLogger is not kept, and nothing is written after dispose.
        DelegatingLogger log = new DelegatingLogger(FileLogger.configure(f.getPath(), 2, null));
        log.setModuleFilter("Cache;Query");
        log.log(2, Messages2.CACHE.getModule("c1"), "kept {0}", "a");
        log.log(3, Messages2.CACHE, "too detailed");
        log.log(1, Messages2.SCHEMA, "other module");
        log.log(1, NONE, "no module");
        FileLogger.getLogger(f.getPath()).log(1, "[Driver: 1] driver line");
        log.dispose();
        log.log(1, NONE, "after dispose");
        String text = read(f);
        // A kept line shows the module and the sub-module id in brackets, then the message with
        // {0} replaced by the argument.
        assertTrue(text.contains("[Cache] [c1] kept a"), text);
        assertTrue(text.contains("no module"));
        assertFalse(text.contains("too detailed") || text.contains("other module") || text.contains("driver line")
                || text.contains("after dispose"), text);
    }

    @Test
    void loggersOnOneFileShareTheWriterUntilTheLastRelease() throws Exception {
        File f = new File(dir, "s.log");
        FileLogger a = FileLogger.configure(f.getPath(), 1, null);
        FileLogger b = FileLogger.configure(f.getPath(), 3, null);
        // Configuring an existing path returns a logger with the same output object, even at a
        // different verbosity (1 and 3).
        assertSame(a.output, b.output);
        a.log(1, "one");
        // Releasing a keeps the stream open for b. Only b's release closes it (stream null), after
        // which writes through b, or through a fresh getLogger lookup, are lost.
        FileLogger.release(a.getHandle());
        b.log(3, "two");
        assertNotNull(b.output.stream);
        assertSame(b, FileLogger.getLogger(f.getPath()));
        FileLogger.release(b.getHandle());
        assertNull(b.output.stream);
        b.log(1, "three");
        FileLogger.getLogger(f.getPath()).log(0, "four");
        String text = read(f);
        assertTrue(text.contains("one") && text.contains("two"), text);
        assertFalse(text.contains("three") || text.contains("four"), text);
    }

    @Test
    void sizeRollOver() throws Exception {
        File f = new File(dir, "r.log");
        // "100" is the size limit. Two 50-character lines exceed it, so the first content ends up
        // in r_1.log and r.log holds only the later line.
        FileLogger a = FileLogger.configure(f.getPath(), 1, "100");
        a.log(1, "x".repeat(50));
        a.log(1, "y".repeat(50));
        FileLogger.release(a.getHandle());
        assertTrue(read(new File(dir, "r_1.log")).contains("xxx"));
        assertTrue(read(f).contains("yyy") && !read(f).contains("xxx"));
    }

    @Test
    void fileLogger2NamesPerRollMode() throws Exception {
        String path = new File(dir, "app.log").getPath();
        RsbDateTime now = RsbDateTime.now();
        // Rolled names add an underscore and a period marker before the extension: year_month_day
        // for daily, Week_ plus the calendar week for weekly, and the short month name for
        // monthly. ROLL_NONE also gets the daily name, and an empty path stays empty.
        String base = dir.getAbsolutePath() + File.separator + "app_";
        String daily = base + now.getYear() + "_" + now.getMonth() + "_" + now.getDay() + ".log";
        assertEquals(daily, FileLogger2.buildLogFileName(path, FileLogger2.ROLL_DAILY));
        assertEquals(daily, FileLogger2.buildLogFileName(path, FileLogger2.ROLL_NONE));
        assertEquals(base + "Week_" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + ".log",
                FileLogger2.buildLogFileName(path, FileLogger2.ROLL_WEEKLY));
        assertEquals(base + now.format("MMM") + ".log", FileLogger2.buildLogFileName(path, FileLogger2.ROLL_MONTHLY));
        assertEquals("", FileLogger2.buildLogFileName("", FileLogger2.ROLL_DAILY));

        FileLogger2 log = new FileLogger2(path, FileLogger2.LEVEL_INFO, FileLogger2.ROLL_MONTHLY);
        // At LEVEL_INFO the two-part message is written as header, tab, body. The LEVEL_DEBUG byte
        // dump is below the threshold and does not appear.
        log.log2(FileLogger2.LEVEL_INFO, "header", "body");
        log.logBytes(FileLogger2.LEVEL_DEBUG, "bytes", null, new byte[]{1}, 0, 1);
        String text = read(new File(FileLogger2.buildLogFileName(path, FileLogger2.ROLL_MONTHLY)));
        assertTrue(text.contains("header\tbody"), text);
        assertFalse(text.contains("bytes"));
    }

    @Test
    void rsbDateTimeFormatAndParse() {
        RsbDateTime dt = RsbDateTime.parse("2024-03-05 14:07:09.1234567");
        assertEquals("Tuesday 5 March 24", dt.format("dddd d MMMM yy"));
        // Seven fraction digits are parsed, and fff and ffffff cut them to 3 and 6. hh gives the
        // 12-hour value with tt as the AM/PM mark, and a backslash makes a quote literal.
        assertEquals("123|123456|02 PM|'x'", dt.format("fff|ffffff|hh tt|\\'x\\'"));
        assertEquals("Tue, 05 Mar 2024 14:07:09 GMT", dt.format("r"));
        assertEquals("2024-03-05T14:07:09", dt.format("s"));
        RsbDateTime seconds = new RsbDateTime(2024, 3, 5, 14, 7, 9);
        // The r and s patterns drop the fraction, so they round-trip only to a whole-second value.
        // toString and a pattern with fffffff keep all seven digits and round-trip exactly.
        assertTrue(RsbDateTime.parse(dt.format("r")).isEqualTo(seconds));
        assertTrue(RsbDateTime.parse(dt.format("s")).isEqualTo(seconds));
        assertTrue(RsbDateTime.parse(dt.toString()).isEqualTo(dt));
        String custom = "dddd, MMMM dd yyyy hh:mm:ss.fffffff tt";
        assertTrue(RsbDateTime.parse(dt.format(custom), custom).isEqualTo(dt));
        assertThrows(IllegalArgumentException.class, () -> RsbDateTime.parse("2024-03-05 14:07 extra"));
        // By the asserted result, shift(-1) moves back one month, and five more days cross into
        // the month before.
        seconds.shift(-1);
        seconds.addDays(-5);
        assertEquals("2024-01-31", seconds.format("yyyy-MM-dd"));
        assertEquals(3, seconds.getDayOfWeek());
    }

    @Test
    void logSettingsReceiveErrorInfoAndWarning() throws Exception {
        List<String> seen = new ArrayList<>();
        ExpressionContext context = new ExpressionContext();
        // Each call is recorded as source/kind/message, so the expected list shows which levels
        // reach the writer and under which kind.
        context.logWriter = (source, kind, message) -> seen.add(source + "/" + kind + "/" + message);
        context.source = new SchemaNode();
        context.source.name = "script";
        LogSettings settings = new LogSettings(context);
        DelegatingLogger log = new DelegatingLogger(FileLogger.configure(new File(dir, "l.log").getPath(), 3, null));
        log.setSettings(settings);
        // Levels 0, 1 and 2 arrive as error, info and warning. Level 3 is not forwarded even
        // though the file logger accepts it, and the last warning text remains readable as the
        // Warning property.
        log.log(0, NONE, "bad");
        log.log(1, NONE, "note");
        log.log(2, NONE, "careful");
        log.log(3, NONE, "detail");
        log.dispose();
        assertEquals(List.of("script/error/bad", "script/info/note", "script/warning/careful"), seen);
        assertEquals("careful", settings.getProperty("Warning", false));
    }
}
