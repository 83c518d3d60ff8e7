/*
 * Creates a QueryElement with the given name and null as its second argument.
 */
package GarviTia;

/**
 * The root of a tree whose columns name their table by its name rather than its alias (so
 * QueryResolver matches them); its children are the tree's top nodes.
 */
public class RootNode extends QueryElement {
    public RootNode(String name) {
        super(name, null);
    }
}
