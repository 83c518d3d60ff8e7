/*
 * Immutable holder that ties a column's name to the schema path, prefix and type information it
 * was declared with.
 */
package GarviTia;

/**
 * A column of a schema node: its name, the path (url) of its schema, its prefix and its type
 * information.
 */
public class ColumnDef {
    public final String name;
    public final String path;
    public final String prefix;
    public final String info;

    public ColumnDef(String name, String path, String prefix, String info) {
        this.name = name;
        this.path = path;
        this.prefix = prefix;
        this.info = info;
    }
}
