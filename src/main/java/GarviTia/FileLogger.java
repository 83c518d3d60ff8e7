/*
 * Keeps a static registry of open loggers keyed by handle, which configure, getLogger and release
 * share and guard by synchronizing on the class. Each logger filters lines twice: log checks the
 * line's level against the logger's verbosity, then write checks its module tag. Surviving lines
 * go to the logger's StreamLogger, an optional listener and an optional settings node. A handle
 * comes from configure and goes back through release, which hands the shared writer to LogOutputs.
 */
package GarviTia;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A log file opened by one connection: its verbosity, module filter, listener and log settings.
 * Loggers on the same file share one writer (LogOutputs); release(handle) drops the logger and
 * the last one on a file closes it. Levels: 0 error, 1 info, 2 warning, 3 and up detail.
 */
public class FileLogger {
    /**
     * Insertion order matters here: getLogger walks the values in order and keeps the last match,
     * so the most recently configured logger on a file wins.
     */
    private static final Map<Integer, FileLogger> HANDLES = new LinkedHashMap<Integer, FileLogger>();
    /**
     * Pre-incremented in configure, so the first handle is 1 and 0 is never handed out.
     */
    private static int lastHandle;

    final LogOutputs output;
    private final StreamLogger stream;
    private final String path;
    private final int handle;
    private final int level;
    private String[] modules;
    private LogListener listener;
    private LogSettings settings;

    private FileLogger(String path, int handle, int level, LogOutputs output) {
        this.path = path;
        this.handle = handle;
        this.level = level;
        this.output = output;
        this.stream = new StreamLogger(output);
    }

    private static String key(String file) {
        // Makes a relative and an absolute spelling of the same path compare equal; no further
        // normalization is done here.
        return new File(file).getAbsolutePath();
    }

    /**
     * Opens a logger on the file; maxLogFileSize is passed to LogOutputs.open.
     */
    public static synchronized FileLogger configure(String file, int verbosity, String maxLogFileSize) {
        FileLogger logger = new FileLogger(key(file), ++lastHandle, verbosity, LogOutputs.open(file, verbosity, maxLogFileSize));
        HANDLES.put(logger.handle, logger);
        return logger;
    }

    /**
     * The logger last configured on the file; with none open, one that writes nothing.
     */
    public static synchronized FileLogger getLogger(String file) {
        FileLogger found = null;
        for (FileLogger logger : HANDLES.values()) {
            if (logger.path.equals(key(file))) found = logger;
        }
        // A handle of 0 is never registered, so release does nothing for this logger, and its null
        // output makes write return at once.
        return found != null ? found : new FileLogger(key(file), 0, -1, null);
    }

    public static synchronized void release(int handle) {
        FileLogger logger = HANDLES.remove(handle);
        // A second release of the same handle finds nothing in the map and so does not release the
        // writer twice.
        if (logger != null) LogOutputs.release(logger.output);
    }

    public int getLevel() {
        return level;
    }

    public int getHandle() {
        return handle;
    }

    public void setListener(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Errors, infos and warnings written from now on are also set on this log node.
     */
    public void setSettings(LogSettings settings) {
        this.settings = settings;
    }

    /**
     * A ';' separated list of module names; an empty list lets every line through.
     */
    public void setModules(String moduleList) {
        modules = StringUtils2.split(moduleList, true, ';');
    }

    public void log(int level, String message) {
        // With verbosity 2, errors (0), infos (1) and warnings (2) pass, while detail lines (3)
        // are dropped.
        if (level <= this.level) write(level, message);
    }

    public void logMessage(String message) {
        log(1, message);
    }

    public void logDetail(String message) {
        log(3, message);
    }

    /**
     * Writes the line without a level check. A line starting with a "[Module" tag is written only
     * when the module filter is empty or names a module the tag starts with.
     */
    public void write(int level, String message) {
        // Checked before any output, so a filtered line reaches neither the stream, the listener
        // nor the settings.
        if (output == null || !moduleAllowed(message)) return;
        stream.log(level, null, message);
        if (listener != null) listener.log(level, message);
        if (settings != null && level >= 0 && level <= 2) {
            // The level indexes the property name, so a level-2 line sets "warning"; detail levels
            // set nothing.
            settings.setProperty(new String[]{"error", "info", "warning"}[level], message);
        }
    }

    private boolean moduleAllowed(String message) {
        if (modules == null || modules.length == 0 || message == null || !message.startsWith("[")) return true;
        for (String module : modules) {
            // Compares the module name, ignoring case, with the text just after '['; modules
            // {"SQL"} lets "[sql.exec] x" through.
            if (message.regionMatches(true, 1, module, 0, module.length())) return true;
        }
        return false;
    }
}
