/*
 * Abstract source of everything a formula evaluator needs from outside the formula itself.
 * Subclasses supply the connection, comparer, converters, column metadata, the date-text flag and
 * the precomputed values. Function lookup is the one concrete step, and it is derived from the
 * connection.
 */
package cdata.sql;

import java.util.Hashtable;

/**
 * What a formula is evaluated against: the connection, the comparer and converters of the query,
 * the metadata of the columns it reads and the functions it calls.
 */
public abstract class FormulaEvaluationContext {
    public abstract IDataConnection getConnection();

    public abstract IValueComparer getComparer();

    public abstract IValueConverter getConverter();

    public abstract IValueConverter getClientConverter();

    /**
     * The metadata of a column the formula reads; null when the context does not know it.
     */
    public abstract ColumnInfo getMetadata(SqlColumn column) throws Exception;

    /**
     * The function the connection's resolver gives for the call.
     */
    public IFunction getFunction(SqlFormulaColumn column) throws Exception {
        // Asks the connection for its resolver with no statement given, then lets that resolver
        // pick the function for the call. getConnection must not return null here, or this throws
        // NullPointerException.
        return getConnection().getFunctionResolver(null).resolveFunction(column);
    }

    /**
     * Whether date and time values may come from the source as text.
     */
    public abstract boolean getAcceptSourceDateTimeString();

    /**
     * Values computed before the query ran, by name.
     */
    public abstract Hashtable<String, Object> getPreEvaluateValues();
}
