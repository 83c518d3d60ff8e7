/*
 * Wraps the text of another clause's expression as a QueryElement, passing null as the
 * constructor's second argument.
 */
package GarviTia;

/**
 * A node the planner sees beside the select list's roots: an expression of another clause (WHERE,
 * GROUP BY, HAVING, ORDER BY) whose children are the nodes it reads.
 */
public class ExtraNode extends QueryElement {
    public ExtraNode(String text) {
        super(text, null);
    }
}
