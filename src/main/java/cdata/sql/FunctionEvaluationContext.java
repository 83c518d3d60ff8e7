/*
 * Abstract context handed to each IFunction.evaluate call: subclasses provide the connection,
 * comparer and converters, and the caller stores the expected result type here.
 */
package cdata.sql;

/**
 * The per-call context of a function: the connection it runs for, the comparer and converters
 * of the query, and the result type the caller expects for this call.
 */
public abstract class FunctionEvaluationContext {
    /**
     * Null until setFunctionResultDataType is called; each later call overwrites it.
     */
    private ResultDataType functionResultDataType;

    public abstract IDataConnection getConnection();

    public abstract IValueComparer getComparer();

    public abstract IValueConverter getConverter();

    public abstract IValueConverter getClientConverter();

    public void setFunctionResultDataType(ResultDataType type) {
        this.functionResultDataType = type;
    }
}
