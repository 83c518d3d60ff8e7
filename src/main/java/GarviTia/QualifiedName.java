/*
 * An immutable pair of qualifier and name, both fixed by the constructor.
 */
package GarviTia;

/** A (schema, name) pair; a bare name is (name, "*"). */
public final class QualifiedName {
    private final String qualifier;
    private final String name;

    public QualifiedName(String qualifier, String name) {
        this.qualifier = qualifier;
        this.name = name;
    }
}
