/*
 * Immutable holder pairing the metadata of the result columns with the parameter descriptions. The
 * array and collection are stored as given, so a caller that changes them afterwards changes this
 * result too.
 */
package cdata.sql;

/**
 * What preparing a statement tells before it runs: its result columns and its parameters.
 */
public class PreparedResult {
    private final ColumnInfo[] columns;
    private final QueryParameterCollection parameters;

    public PreparedResult(ColumnInfo[] columns, QueryParameterCollection parameters) {
        this.columns = columns;
        this.parameters = parameters;
    }

    public ColumnInfo[] getColumns() { return this.columns; }

    public QueryParameterCollection getParameters() { return this.parameters; }
}
