/*
 * Cursor that moves forward, backward or to an absolute row, with metadata for each column. Values
 * are read from the current row by column index, either raw or converted to a type code.
 */
package cdata.sql;

/**
 * A cursor over rows. Column indexes are 0-based; data types are java.sql.Types codes.
 * absolute(-1) moves before the first row.
 */
public interface IResultSet {
    boolean previous() throws Exception;

    boolean next() throws Exception;

    boolean absolute(int row) throws Exception;

    void close() throws Exception;

    /**
     * The watcher is told about each page this result set fetches.
     */
    void addNextPageWatcher(INextPageWatcher watcher);

    ColumnInfo[] getMetadata() throws Exception;

    /**
     * Reads the current row's value without conversion.
     */
    Object getValue(int column) throws Exception;

    /**
     * The value converted to the given java.sql.Types code.
     */
    Object getValue(int column, int dataType) throws Exception;

    int getColumnCount();

    int getRowsAffected() throws Exception;
}
