/*
 * Holds the state a script runs against: the log target, scope, options, request state, named
 * sessions, registered scripts and named items created on demand. execute copies the input into a
 * fresh scope and runs the registered handler under a context made by derive. When no handler is
 * registered it falls to invoke, which always throws. On success it copies the scope into data and
 * passes data to the result handler. enter and exit keep a list of the keywords being run, which
 * onError joins into a path for its log line, together with the last line given to setPosition.
 */
package GarviTia;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The state a script runs in: where its log messages go and the node it runs from.
 */
public class ExpressionContext {
    public LogWriter logWriter;
    public SchemaNode source;

    /** The current scope: the script's attributes, the request's too ("data:httpmethod"). */
    public ScriptScope scope = new ContextItem();
    public Options options = new Options();
    public State state = new State();
    public Item item = new Item();
    /** The sessions by name; "" is the current one. */
    public Hashtable<String, SessionEntry> sessions = new Hashtable<>();
    /** Where response writers send their text; null drops it. */
    public OutputStream output;
    /** The scripts execute runs, by name; the host registers them. */
    public Hashtable<String, Handler> scripts = new Hashtable<>();
    /**
     * Filled lazily by getBag; getItem goes through getBag, so both hand back the same object for
     * a given name.
     */
    private final Hashtable<String, ContextItem> items = new Hashtable<>();
    /**
     * The keywords being run, oldest first; enter appends and exit removes the first equal
     * element.
     */
    private final Vector<Handler> executing = new Vector<>();
    private int line;

    public static class Options {
        /** Empty the "_input" item before a section's info result is merged into it. */
        public boolean clearOutput;
    }

    /** The request: the role taken when no token is given, the path info and the root folder. */
    public static class State {
        public String defaultRole;
        public String pathInfo;
        public String rootPath;
    }

    /** The script being run: the info of each section path, the mode ("info" describes instead of running), the file and its extension. */
    public static class Item {
        public Hashtable<String, InfoSet> infoSets = new Hashtable<>();
        public String mode;
        public String file;
        public String extension;
    }

    public ExpressionContext() {
        // The current session is stored under the empty name; derive replaces the whole map with
        // the one it is given.
        sessions.put("", new SessionEntry());
    }

    /** A context for the same session, scope and options, with a state of its own. */
    public ExpressionContext derive(Hashtable<String, SessionEntry> sessions, ScriptScope scope, Options options) {
        // Only the log writer, source, sessions, scope and options carry over. State, item, items,
        // scripts, output and the line start fresh.
        ExpressionContext derived = new ExpressionContext();
        derived.logWriter = logWriter;
        derived.source = source;
        derived.sessions = sessions;
        derived.scope = scope;
        derived.options = options;
        return derived;
    }

    public Hashtable<String, SessionEntry> getSession() {
        return sessions;
    }

    public SchemaNode getSource() {
        return source;
    }

    public ScriptScope getScope() {
        return scope;
    }

    public ScriptScope getRequest() {
        return scope;
    }

    /** The request's parameters: the scope. */
    public DataItem getRequestParams() throws SqlException {
        return scope;
    }

    public ConfigMap newConfig() {
        return new ContextItem();
    }

    /**
     * Runs the script registered under the name in a scope holding the input's values, puts the
     * values it leaves in its scope into data and hands data to the handler. A failure puts its
     * code and message into errors and is thrown on; an unknown name is refused as invoke
     * refuses it.
     */
    public void execute(String script, ConfigMap input, ResultHandler handler, ConfigMap data, ConfigMap errors) throws SqlException {
        // A fresh scope, so the script's writes land here and not in input; every name matching
        // "*" is copied.
        ContextItem run = new ContextItem();
        for (Object name : input.keysMatching("*")) {
            run.set((String) name, input.get((String) name));
        }
        try {
            Handler h = scripts.get(script);
            if (h == null) {
                // With no registered handler, invoke always throws a SqlException, so the catch
                // below records code and message.
                invoke(script, data, errors, null, run);
            } else {
                h.execute(derive(sessions, run, options));
            }
        } catch (SqlException e) {
            // Only a SqlException is recorded. It is rethrown, so on failure data is left unfilled
            // and the result handler is never called.
            errors.put("code", e.getSource());
            errors.put("message", e.getMessage());
            throw e;
        }
        // Reached only on success: every name the script left in its scope, including copied
        // inputs, is put into data.
        for (Object name : run.keysMatching("*")) {
            data.put((String) name, run.get((String) name));
        }
        handler.loadProfiles(this, data);
    }

    public Options getOptions() {
        return options;
    }

    /** The item of the name, made empty on first use. */
    public ScriptScope getItem(String name) {
        return getBag(name);
    }

    public HeaderBag getBag(String name) {
        return items.computeIfAbsent(name, n -> new ContextItem());
    }

    /** The script line being run, for error reports. */
    public void setPosition(int line) {
        this.line = line;
    }

    public void enter(Handler keyword) {
        executing.addElement(keyword);
    }

    public void enterScope(Handler keyword) {
        enter(keyword);
    }

    public void exit(Handler keyword) {
        executing.removeElement(keyword);
    }

    public void exitScope(Handler keyword) {
        exit(keyword);
    }

    /** Logs the error of a keyword with the line and the keywords being run. */
    public void onError(Handler keyword, SqlException e) {
        if (logWriter != null) {
            StringBuilder path = new StringBuilder();
            for (Handler h : executing) {
                // For running keywords A then B the path reads "A > B"; the separator is left out
                // before the first name.
                path.append(path.length() == 0 ? "" : " > ").append(h.getName());
            }
            // The line is whatever setPosition stored last, or 0 if it was never called.
            logWriter.write(keyword.getName(), "error", "[" + e.getSource() + "] " + e.getMessage() + " at line " + line + " in " + path);
        }
    }

    /**
     * Runs a script language adaptor ("jsExecute") or operation on the input. None is part of
     * the driver, so every name is refused.
     */
    public void invoke(String operation, Object output, Object errors, Object state, ScriptScope input) throws SqlException {
        throw new SqlException(operation, "No operation or script language adaptor named " + operation + " is available.");
    }
}
