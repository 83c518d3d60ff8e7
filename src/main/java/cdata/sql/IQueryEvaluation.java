/*
 * Contract for deciding what a source can run. canExecute judges queries and canExecuteCUD judges
 * writes, each against the connection given to setConnection.
 */
package cdata.sql;

/**
 * Decides how much of a query the source of a connection can run.
 */
public interface IQueryEvaluation {
    IQueryEvaluationResult canExecute(SQLQuery query) throws Exception;

    /**
     * The same for INSERT, UPDATE and DELETE.
     */
    IQueryEvaluationResult canExecuteCUD(SQLQuery query) throws Exception;

    void setConnection(IDataConnection connection);

    IDataConnection getConnection();
}
