package GarviTia;

/**
 * The context one query is evaluated in.
 */
public class ConnectionContext {
    /**
     * Whether row values may be looked up by hash: they hash by value, text ignoring case, as they
     * compare.
     */
    public boolean supportsHashing() {
        return true;
    }
}
