/*
 * Defines the engine's fixed log modules, one static instance per area, each named for what the
 * module filter matches. An instance is never changed by the factories: forConnection and withTag
 * return a new Messages2 that copies the name and one of the two extras and replaces the other.
 * build adds the connection and the tag after the bracketed title. A copy made through the private
 * constructor gets its title reset to the name, so a title set with setTitle does not carry over
 * to copies.
 */
package GarviTia;

/**
 * The log modules of the engine. A module's name is what the module filter matches; the
 * factories give a copy that also names the connection and a tag in each line.
 */
public class Messages2 extends Messages {
    public static final Messages2 DEFAULT = new Messages2("General", null, null);
    /**
     * This is the same object as DEFAULT, not a second module.
     */
    public static final Messages2 instance = DEFAULT;
    public static final Messages2 LOG_SOURCE = new Messages2("Connection", null, null);
    public static final Messages2 LOG_CATEGORY = new Messages2("Query", null, null);
    public static final Messages2 IGNORED_TYPE_ERROR = new Messages2("TypeConversion", null, null);
    public static final Messages2 BATCH = new Messages2("Batch", null, null);
    public static final Messages2 CACHE = new Messages2("Cache", null, null);
    public static final Messages2 SCHEMA = new Messages2("Schema", null, null);
    public static final Messages2 TABLE = new Messages2("Table", null, null);
    public static final Messages2 TRANSFER = new Messages2("Transfer", null, null);
    public static final Messages2 OPTIMIZER = new Messages2("Optimizer", null, null);

    /**
     * Holds the connection's text, which is taken from toString when the copy is made; null leaves
     * the connection part out of each line.
     */
    private final String connection;
    private final String tag;

    /**
     * The constructor is private, so new modules come only from the statics and the factories, and
     * each copy starts with the title equal to the name.
     */
    private Messages2(String name, String connection, String tag) {
        super(name);
        this.connection = connection;
        this.tag = tag;
    }

    /**
     * This module for the given connection (or log context); null names none.
     */
    public Messages2 forConnection(Object connection) {
        // The connection's text is fixed at this call, so a later change to the object does not
        // show in the copy's lines; the tag is kept.
        return new Messages2(name(), connection == null ? null : connection.toString(), tag);
    }

    public Messages2 forContext(Object logContext) {
        return forConnection(logContext);
    }

    public Messages2 getModule(Object logContext) {
        return forConnection(logContext);
    }

    public Messages2 withTag(String tag) {
        // The name and connection are kept, and only the tag is replaced.
        return new Messages2(name(), connection, tag);
    }

    public Messages2 category(String tag) {
        return withTag(tag);
    }

    /**
     * Writes "[title] [connection] tag ", leaving out what is not set.
     */
    @Override
    public void build(StringBuilder sb) {
        super.build(sb);
        // For example, LOG_CATEGORY.forConnection("c1").withTag("Exec") writes "[Query] [c1] Exec
        // ", while a null connection or tag just drops that piece.
        if (connection != null) sb.append('[').append(connection).append("] ");
        if (tag != null) sb.append(tag).append(' ');
    }
}
