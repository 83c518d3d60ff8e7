/*
 * Holds an immutable url and prefix pair that is fixed at construction and only read back through
 * the getters.
 */
package GarviTia;

/**
 * A schema a node refers to: its url and the prefix its names carry.
 */
public class TableRef {
    private final String url;
    private final String prefix;

    public TableRef(String url, String prefix) {
        this.url = url;
        this.prefix = prefix;
    }

    public String getUrl() {
        return url;
    }

    public String getPrefix() {
        return prefix;
    }
}
