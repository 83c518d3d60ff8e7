/*
 * Exposes a schema tree to callers: they can find a child by name, read or write string
 * properties, and list a child's property names, with case-sensitive matching optional.
 */
package GarviTia;

import java.util.Vector;

/**
 * A node of a schema tree: named children and string properties.
 */
public interface SchemaElement {
    /**
     * Implementations such as SchemaNode return the node itself for a null or empty name and null
     * when no child matches.
     */
    SchemaElement getChild(String childSchema, boolean caseSensitive);

    String getProperty(String property, boolean caseSensitive);

    void setProperty(String property, String value);

    Vector getPropertyNames(String childSchema, boolean caseSensitive);
}
