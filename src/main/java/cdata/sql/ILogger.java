/*
 * Logging contract with two families of calls. One family takes an ILogModule, which filters and
 * prefixes each line; the other takes a plain prefix string. Callers can ask isEnabled for a level
 * and module before they build a costly message.
 */
package cdata.sql;

/**
 * The engine's logger. Levels grow with detail: 0 error, 1 info, 2 warning, 3 and up detail.
 */
public interface ILogger {
    boolean isEnabled(int level, ILogModule module);

    /**
     * The args fill placeholders in message.
     */
    void log(int level, ILogModule module, String message, Object... args);

    /**
     * Logs length bytes of the array, beginning at startPos.
     */
    void log(int level, ILogModule module, byte[] bytes, int startPos, int length);

    void log(int level, ILogModule module, Throwable throwable);

    void log(int level, String prefix, String message);

    void log(int level, String prefix, String message, String fromRelativeDirectory, String toRelativeDirectory);

    void log(int level, String prefix, byte[] bytes);

    void log(int level, String prefix, byte[] bytes, String originHeader, String responseWrapper);

    /**
     * Same slice rule as the module overload: length bytes from startPos.
     */
    void log(int level, String prefix, byte[] bytes, int startPos, int length);

    void log(int level, String prefix, byte[] bytes, int startPos, int length, String originHeader, String responseWrapper);

    void log(int level, String prefix, String message, String[] info, String error, String cause);

    void log(int level, String prefix, String message, String[] argNames);

    void logException(int level, String prefix, Throwable error);
}
