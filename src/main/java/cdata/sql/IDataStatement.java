/*
 * Statement handle pairing the query it was created for with a pass-through flag; close releases
 * what it holds.
 */
package cdata.sql;

/**
 * A statement created by a data access for one query; it may hold the source's handle.
 */
public interface IDataStatement {
    SQLQuery getQuery();

    /**
     * Whether the query goes to the source as written.
     */
    boolean getQueryPassThrough();

    void close() throws Exception;
}
