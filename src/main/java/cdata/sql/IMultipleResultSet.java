package cdata.sql;

/**
 * A result that holds several result sets, one after the other.
 */
public interface IMultipleResultSet extends IResultSet {
    /**
     * Moves to the next result; false when there is none.
     */
    boolean nextResult() throws Exception;

    /**
     * Whether the results come from a stored procedure.
     */
    boolean isSPResult();
}
