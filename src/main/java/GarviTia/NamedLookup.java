/*
 * Resolves a NamedItem from a name through its single lookup method.
 */
package GarviTia;

public interface NamedLookup {
    public NamedItem lookup(String name);
}
