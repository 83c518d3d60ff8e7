/*
 * Shares one appending writer per absolute path through a static registry, so all openers of a
 * file share one stream and one size count. open and release run under the class lock and write
 * under the instance lock. release takes the instance lock inside the class lock, so write, which
 * never takes the class lock, cannot deadlock with it.
 */
package GarviTia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One shared writer per log file. open counts a reference and release drops one; the last
 * release closes the file. With a maximum size, a file about to pass it is renamed to the first
 * free name_N.ext and a new file is begun. Write errors are dropped: logging never fails the
 * caller.
 */
public class LogOutputs {
    /**
     * Keyed by absolute path, so a relative name and its absolute form share one entry.
     */
    private static final Map<String, LogOutputs> OPEN = new HashMap<String, LogOutputs>();

    private final File file;
    private final long maxSize;
    int level;
    OutputStream stream;
    private boolean closed;
    private long size;
    private int references;

    private LogOutputs(File file, int level, long maxSize) {
        this.file = file;
        this.level = level;
        this.maxSize = maxSize;
    }

    /**
     * maxSize is a byte count with an optional KB, MB or GB; null, empty or unreadable means no
     * limit. The level kept is the highest any opener asked for.
     */
    public static synchronized LogOutputs open(String fileName, int level, String maxSize) {
        File file = new File(fileName).getAbsoluteFile();
        LogOutputs out = OPEN.get(file.getPath());
        if (out == null) {
            out = new LogOutputs(file, level, parseSize(maxSize));
            OPEN.put(file.getPath(), out);
        }
        out.level = Math.max(out.level, level);
        out.references++;
        return out;
    }

    public static synchronized void release(LogOutputs out) {
        // Only the last release removes the entry; a later open of that path builds a fresh
        // writer.
        if (--out.references > 0) return;
        OPEN.remove(out.file.getPath());
        synchronized (out) {
            // Setting closed under the instance lock lets a write already running finish first;
            // later writes return at once.
            out.closed = true;
            out.closeStream();
        }
    }

    public synchronized void write(String text) {
        if (closed) return;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            if (stream == null) {
                File dir = file.getParentFile();
                // If the directory or file cannot be created, the IOException is dropped and
                // stream stays null, so the next write tries again.
                if (dir != null) dir.mkdirs();
                stream = new FileOutputStream(file, true);
                // Starting from the existing length makes text already in an appended file count
                // toward the limit.
                size = file.length();
            }
            // size > 0 lets a line longer than the limit go into an empty file instead of rolling
            // on every write. With maxSize 100 and size 90, a 20-byte line rolls first and leaves
            // size at 20.
            if (maxSize > 0 && size > 0 && size + bytes.length > maxSize) roll();
            stream.write(bytes);
            stream.flush();
            size += bytes.length;
        } catch (IOException ex) {
            // the line is lost
        }
    }

    private void roll() throws IOException {
        closeStream();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot);
        File target;
        int n = 1;
        do {
            // app.log becomes app_1.log, or app_2.log if that name exists; a name without a dot
            // gets no extension.
            target = new File(file.getParentFile(), base + "_" + n++ + ext);
        } while (target.exists());
        file.renameTo(target);
        stream = new FileOutputStream(file, true);
        size = 0;
    }

    private void closeStream() {
        try {
            if (stream != null) stream.close();
        } catch (IOException ex) {
            // already unusable
        }
        stream = null;
    }

    private static long parseSize(String text) {
        if (text == null) return 0;
        String t = text.trim().toUpperCase();
        long unit = 1;
        if (t.endsWith("KB")) unit = 1024;
        else if (t.endsWith("MB")) unit = 1024 * 1024;
        else if (t.endsWith("GB")) unit = 1024L * 1024 * 1024;
        // "10 MB" gives 10485760. "10M" or "ten" fails to parse and means no limit, as does a
        // negative number, because write checks maxSize > 0.
        if (unit > 1) t = t.substring(0, t.length() - 2).trim();
        try {
            return Long.parseLong(t) * unit;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
