/*
 * Tracks one schema load through its root node and a loaded flag, and builds ResourceName values.
 */
package GarviTia;

/**
 * The state of one schema load: the root node read and whether a schema has been loaded.
 */
public class ParseContext {
    public SchemaNode root;
    private boolean loaded;

    /**
     * Clears both fields so the context can start another load.
     */
    public void reset() {
        root = null;
        loaded = false;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * The name "prefix:name" of the schema at url; fullName is kept as the qualified name.
     */
    public ResourceName resolveName(String fullName, String prefix, String name, String url) {
        // Only builds the name; nothing is looked up or loaded.
        return new ResourceName(prefix, name, url, fullName);
    }
}
