/*
 * Contract for a connection's batch. Callers add entries with addBatch, run them together with
 * executeBatch, then read each entry's affected rows and error by its position among the
 * getBatchCount() entries.
 */
package cdata.sql;

/**
 * The JDBC batch of a connection: statements and their parameters are added one by one, then run
 * together; each added entry keeps its own count of affected rows and its own error.
 */
public interface IBatchOperationMgr {
    /**
     * Adds an entry that binds no parameter collection of its own.
     */
    void addBatch(IDataStatement statement, SqlParser parser) throws Exception;

    void addBatch(IDataStatement statement, SqlParser parser, QueryParameterCollection parameters) throws Exception;

    void clearBatch();

    /**
     * The affected rows of each entry, in the order the entries were added.
     */
    int[] executeBatch() throws Exception;

    /**
     * The index counts entries in the order they were added, matching the array executeBatch
     * returns.
     */
    int getBatchAffectedRows(int index);

    Exception getBatchError(int index);

    int getBatchCount();

    void setContextVariable(String name, String value);

    /**
     * The null mode (see GarviTia.NullValues) of the values of one operation: 1 INSERT, 2 UPDATE.
     */
    void setOperationFlag(int type, int mode);

    void reset() throws Exception;
}
