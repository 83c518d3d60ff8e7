/*
 * Keeps an in-memory schema tree in which each node has an ordered list of children, a property
 * map kept in insertion order, and the columns and table references of the schema read for it.
 * Child and property lookups scan these collections in order, comparing names with or without case
 * as the caller asks. getPropertyNames combines the child lookup with the property map, so the
 * same name rules apply to both.
 */
package GarviTia;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A named schema node holding child nodes and string properties. Lookups ignore case unless asked
 * not to.
 */
public class SchemaNode implements SchemaElement {
    public String name;
    /** The text of the node; a compiled schema file gives its url here. */
    public StringBuffer text = new StringBuffer();
    protected SchemaNode parent;
    /**
     * Children are kept in the order addChild received them, and a lookup returns the first one
     * whose name matches.
     */
    protected Vector<SchemaNode> children = new Vector<SchemaNode>();
    /**
     * Keys are stored exactly as given, so "Url" and "url" can both be present; a lookup that
     * ignores case returns whichever of them was inserted first.
     */
    protected Map<String, String> properties = new LinkedHashMap<String, String>();
    /** The columns (ColumnDef) of the node and the (prefix, url) TableRefs of its schema. */
    protected Vector columns = new Vector();
    protected Vector tableRefs = new Vector();

    public SchemaNode() {
    }

    /**
     * A node read from a schema, named by its qualified name. start, end and line place it in the
     * schema text; a compiled file has none (0, 0, -1), so they are not kept.
     */
    public SchemaNode(SchemaNode parent, ResourceName name, Vector columns, Vector tableRefs, int start, int end,
            ParseContext context, int line) {
        // Only the parent, the qualified name, the columns and the table references are kept; the
        // position arguments and context are dropped.
        this.parent = parent;
        this.name = name.qualifiedName;
        // The vectors passed in are stored as given, replacing the empty ones the field
        // initialisers created.
        this.columns = columns;
        this.tableRefs = tableRefs;
    }

    public void addChild(SchemaNode child) {
        children.add(child);
    }

    /**
     * An empty or null name gives the node itself.
     */
    @Override
    public SchemaElement getChild(String childSchema, boolean caseSensitive) {
        if (childSchema == null || childSchema.length() == 0) return this;
        for (SchemaNode child : children) {
            // When caseSensitive is false, "Orders" matches a child named "ORDERS"; duplicate
            // names resolve to the first child added.
            if (caseSensitive ? childSchema.equals(child.name) : childSchema.equalsIgnoreCase(child.name)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String getProperty(String property, boolean caseSensitive) {
        // A case-sensitive lookup is a direct map get; otherwise every entry is scanned, and the
        // cost grows with the number of properties.
        if (caseSensitive) return properties.get(property);
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (e.getKey().equalsIgnoreCase(property)) return e.getValue();
        }
        return null;
    }

    @Override
    public void setProperty(String property, String value) {
        // Replaces only a key that is exactly equal; a key that differs only in case becomes a new
        // entry.
        properties.put(property, value);
    }

    /**
     * The names of the properties of the named child; a missing child gives an empty list.
     */
    @Override
    public Vector getPropertyNames(String childSchema, boolean caseSensitive) {
        SchemaElement child = getChild(childSchema, caseSensitive);
        Vector<String> names = new Vector<String>();
        // A missing child gives null, which fails the instanceof test, so the caller receives an
        // empty vector; any SchemaElement that is not a SchemaNode also gives an empty vector.
        if (child instanceof SchemaNode) names.addAll(((SchemaNode) child).properties.keySet());
        return names;
    }
}
