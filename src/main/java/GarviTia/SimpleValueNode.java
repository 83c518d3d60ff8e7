/*
 * Wraps a value in a ValueNode and adds nothing.
 */
package GarviTia;

/**
 * A frame value that is just the accumulated value (COUNT, SUM, MIN, MAX).
 */
public class SimpleValueNode extends ValueNode {
    public SimpleValueNode(Object value) {
        super(value);
    }
}
