package GarviTia;

/**
 * The state a script runs in: where its log messages go and the node it runs from.
 */
public class ExpressionContext {
    public LogWriter logWriter;
    public SchemaNode source;
}
