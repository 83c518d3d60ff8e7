/*
 * Gives a log module that writes its title in brackets ahead of each line, along with static
 * helpers that turn a message into text. A message's text is the message itself, so format and
 * createException work on the message as given. The title starts out equal to the name and can be
 * changed with setTitle, while name() stays fixed.
 */
package GarviTia;

import cdata.sql.ILogModule;
import java.util.Locale;

/**
 * A log module with a title, and the statics that give the text of a message. The messages are
 * written in English and no other language is shipped, so a message's text is the message itself.
 */
public class Messages implements ILogModule {
    /**
     * The shared "General" module; callers that need no module of their own use it.
     */
    public static final Messages texts = new Messages("General");

    private final String name;
    private String title;

    public Messages(String name) {
        this.name = name;
        // The title starts out as the name, so build writes "[General] " for the module above
        // until setTitle changes it.
        this.title = name;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Writes "[title] ".
     */
    @Override
    public void build(StringBuilder sb) {
        sb.append('[').append(title).append("] ");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The module that logs in the given language.
     */
    public Messages getText(Locale locale) {
        // Returns this same module for every locale, null included, because only one language is
        // shipped.
        return this;
    }

    public static String get(String message) {
        return message;
    }

    public static String localize(String message) {
        return get(message);
    }

    public static String text(String message) {
        return get(message);
    }

    /**
     * The text of the message with {0}, {1} ... replaced by the arguments.
     */
    public static String format(String message, Object... args) {
        // The text comes from get, so it is the message unchanged, and StringUtils2.format then
        // fills in the placeholders; for example, format("The column [{0}] does not exist", "id")
        // produces the message with id in place of {0}.
        return StringUtils2.format(get(message), true, args);
    }

    /**
     * An exception from the named source ("QueryException" ...) with the formatted message.
     */
    public static SqlException createException(String source, String message, Object... args) {
        // The message is formatted before the exception is built, so the exception carries the
        // filled-in text under the given source name.
        return new SqlException(source, format(message, args));
    }
}
