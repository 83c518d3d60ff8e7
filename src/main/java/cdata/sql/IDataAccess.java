/*
 * Contract of one layer in a chain of data-access layers: transaction control, catalog queries
 * that return metadata arrays, statement creation, preparation and execution, and connection
 * lifecycle. A layer that does not handle a call itself passes it on to the layer getNext returns.
 * Running a query goes through createStatement first and then executeQuery on the returned
 * statement; the default overload does both in one step.
 */
package cdata.sql;

/**
 * One layer of the chain that runs statements against a source: each layer does its part and
 * hands the rest to getNext(). The int of executeQuery carries the row limit and execution flags.
 */
public interface IDataAccess {
    boolean getAutoCommit() throws Exception;

    void setAutoCommit(boolean autoCommit) throws Exception;

    void beginTransaction() throws Exception;

    void commitTransaction() throws Exception;

    void rollbackTransaction() throws Exception;

    int getIsolationLevel() throws Exception;

    void setIsolationLevel(int level) throws Exception;

    void reset() throws Exception;

    CatalogInfo[] getCatalogs() throws Exception;

    SchemaInfo[] getSchemas(String catalog) throws Exception;

    TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

    ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception;

    PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

    ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception;

    IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

    SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

    SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

    IDataStatement createStatement(SQLQuery query) throws Exception;

    /**
     * Describes the columns and parameters of a statement from createStatement without running it.
     */
    PreparedResult prepareQuery(IDataStatement statement) throws Exception;

    IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params, int maxRecords) throws Exception;

    void testConnection() throws Exception;

    void connect() throws Exception;

    void disconnect() throws Exception;

    /**
     * The layer this one hands unhandled work to.
     */
    IDataAccess getNext() throws Exception;

    /**
     * Takes a statement this chain created and is running, so its execution can be stopped.
     */
    void cancelQuery(IDataStatement statement) throws Exception;

    /**
     * Creates a statement for the query and runs it.
     */
    default IResultSet executeQuery(SQLQuery query, QueryParameterCollection params, int maxRecords) throws Exception {
        // Uses this layer's own createStatement, so the statement belongs to the layer that runs
        // it. The statement is not closed here; it stays open after the call returns.
        return this.executeQuery(this.createStatement(query), params, maxRecords);
    }
}
