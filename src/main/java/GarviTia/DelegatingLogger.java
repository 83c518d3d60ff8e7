/*
 * Forwards logging calls to a FileLogger after filtering them by level and by module name.
 * isEnabled gates every module-based log overload. The text overload builds the module prefix and
 * formats any arguments. The byte overload turns a byte range into hex-dump chunks, and the
 * Throwable overload builds a report from the exception; both pass their text back through the
 * text overload. Failures while logging are swallowed, and after dispose clears the target every
 * later log call writes nothing.
 */
package GarviTia;

import cdata.sql.ILogModule;
import cdata.sql.ILogger;

public class DelegatingLogger
implements ILogger {
    protected static final int MAX_CHUNK_SIZE = 4096;
    /**
     * Masking with 0xF after the shift keeps sign-extended bytes in range: byte 0xAB (-85) gives
     * indexes 10 and then 11, printing "AB".
     */
    protected static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    protected FileLogger target;
    /**
     * Module names parsed from the ';'-separated filter; null or an empty array means no module
     * filtering.
     */
    protected String[] moduleFilter;
    /**
     * Highest level that passes isEnabled; it is set once from the target in the constructor and
     * reset to 0 by dispose.
     */
    protected int maxLevel;

    public DelegatingLogger(FileLogger logger) {
        // With a null logger, target stays null, so every setter and log call becomes a no-op.
        if (logger != null) {
            target = logger;
            maxLevel = logger.getLevel();
        }
    }

    public void setListener(LogListener listener) {
        if (target != null) {
            target.setListener(listener);
        }
    }

    public void setSettings(LogSettings settings) {
        if (target != null) {
            target.setSettings(settings);
        }
    }

    public void setModuleFilter(String moduleList) {
        // The parsed list drives isEnabled here, while the raw string is also passed on to the
        // target.
        moduleFilter = StringUtils2.split(moduleList, true, ';');
        if (target != null) {
            target.setModules(moduleList);
        }
    }

    public void logDetail(String message) {
        if (target != null) {
            target.logDetail(message);
        }
    }

    public void logMessage(String message) {
        if (target != null) {
            target.logMessage(message);
        }
    }

    @Override
    public boolean isEnabled(int level, ILogModule module) {
        if (level > maxLevel) return false;
        if (target == null) return false;
        // A null module passes the filter, so messages without a module are logged whenever the
        // level allows.
        if (moduleFilter != null && moduleFilter.length > 0 && module != null) {
            if (!StringUtils2.contains(moduleFilter, module.name())) return false;
        }
        return true;
    }

    @Override
    public void log(int level, ILogModule module, String message, Object ... args) {
        if (!isEnabled(level, module)) return;
        try {
            boolean hasModule = module != null;
            boolean hasArgs = args != null && args.length > 0;
            StringBuilder sb = new StringBuilder();
            if (hasModule) module.build(sb);
            if (hasArgs) message = StringUtils2.format(message, true, args);
            sb.append(message);
            target.write(level, sb.toString());
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    @Override
    public void log(int level, ILogModule module, byte[] bytes, int startPos, int length) {
        if (!isEnabled(level, module)) return;
        String originalTitle = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n");
            boolean firstChunk = true;
            int i = startPos;
            // Bytes from startPos up to index length are dumped. chunkSize counts from 1 to 4096,
            // so each chunk holds at most 4096 bytes, and a line break follows every 16th byte; 20
            // bytes give one chunk of 16 pairs, a break, then 4 pairs.
            while (i < length) {
                int chunkSize = 1;
                while (i < length && chunkSize <= MAX_CHUNK_SIZE) {
                    byte value = bytes[i];
                    sb.append(HEX_DIGITS[value >> 4 & 0xF]);
                    sb.append(HEX_DIGITS[value & 0xF]);
                    sb.append(" ");
                    if (chunkSize % 16 == 0) {
                        sb.append("\r\n");
                    }
                    ++chunkSize;
                    ++i;
                }
                // Resolves to the varargs text overload with no arguments, which re-checks
                // isEnabled and adds the module prefix.
                this.log(level, module, sb.toString());
                sb.setLength(0);
                sb.append("\r\n");
                // The title of the module object itself gets " (Continued)" once for the remaining
                // chunks, and the original title is put back afterwards. The module must be a
                // Messages; otherwise the cast fails and the remaining chunks are dropped.
                if (firstChunk && module != null) {
                    Messages msg = (Messages)module;
                    originalTitle = msg.getTitle();
                    msg.setTitle(originalTitle + " (Continued)");
                }
                firstChunk = false;
            }
        }
        catch (Exception localException) {
            // empty catch block
        }
        finally {
            // Runs even when a later chunk throws, so the title is restored whenever it was read
            // as non-null.
            if (originalTitle != null) {
                try {
                    ((Messages)module).setTitle(originalTitle);
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    @Override
    public void log(int level, ILogModule module, Throwable throwable) {
        // Level 0 skips this first check, but the text overload called below still applies
        // isEnabled, so a null target or a filtered-out module still drops it.
        if (level != 0 && !this.isEnabled(level, module)) return;
        if (throwable == null) return;
        try {
            String name = throwable.getClass().getName();
            String src = StringUtils2.getMessage(throwable);
            // The text is the exception message, its class name and the stack trace of the
            // innermost cause, separated by CRLF.
            src = src + "\r\n" + name + "\r\n" + this.formatRootCause(throwable);
            this.log(level, module, src);
        }
        catch (Exception ex) {
            // empty catch block
        }
    }

    public void dispose() {
        if (target != null) {
            // Releasing by handle and nulling target makes isEnabled return false for all later
            // calls.
            FileLogger.release(target.getHandle());
            target = null;
        }
        moduleFilter = null;
        maxLevel = 0;
    }

    protected String formatRootCause(Throwable error) {
        Throwable root = error;
        // Follows getCause to the last cause in the chain; an exception with no cause is used
        // itself.
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return StringUtils2.getStackTrace(root);
    }

    /**
     * The overloads that take a String prefix instead of a module have empty bodies, so nothing is
     * written through them.
     */
    @Override
    public void log(int level, String prefix, String message) {
    }

    @Override
    public void log(int level, String prefix, String message, String fromRelativeDirectory, String toRelativeDirectory) {
    }

    @Override
    public void log(int level, String prefix, byte[] bytes) {
    }

    @Override
    public void log(int level, String prefix, byte[] bytes, String originHeader, String responseWrapper) {
    }

    @Override
    public void log(int level, String prefix, byte[] bytes, int startPos, int length) {
    }

    @Override
    public void log(int level, String prefix, byte[] bytes, int startPos, int length, String originHeader, String responseWrapper) {
    }

    @Override
    public void log(int level, String prefix, String message, String[] info, String error, String cause) {
    }

    @Override
    public void log(int level, String prefix, String message, String[] argNames) {
    }

    @Override
    public void logException(int level, String prefix, Throwable error) {
    }
}
