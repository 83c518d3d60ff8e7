/*
 * Adapts a RowCursor to the IResultSet interface by forwarding each call unchanged. Only the
 * single-argument getValue adds a step: it looks up the column's declared type in the metadata
 * before delegating. Apart from the delegate there is no state, so cursor position and closing are
 * left entirely to the RowCursor.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

final class ResultSetWrapper implements IResultSet
{
    /**
     * Not checked for null, so a null cursor fails on the first call.
     */
    private RowCursor delegate;

    public ResultSetWrapper(RowCursor delegate)
    {
        this.delegate = delegate;
    }

    public boolean previous() throws Exception
    {
        return delegate.previous();
    }

    public boolean next() throws Exception
    {
        return delegate.next();
    }

    public boolean absolute(int row) throws Exception
    {
        return delegate.absolute(row);
    }

    public void close() throws Exception
    {
        delegate.close();
    }

    public ColumnInfo[] getMetadata() throws Exception
    {
        return delegate.getMetadata();
    }

    public Object getValue(int column) throws Exception
    {
        // Reads using the column's declared data type. column indexes the metadata array directly, so
        // it shares that array's base.
        return getValue(column, delegate.getMetadata()[column].getDataType());
    }

    public Object getValue(int column, int dataType) throws Exception
    {
        return delegate.getValue(column, dataType);
    }

    public int getColumnCount()
    {
        return delegate.getColumnCount();
    }

    public int getRowsAffected() throws Exception
    {
        return delegate.getRowsAffected();
    }

    public void addNextPageWatcher(INextPageWatcher watcher)
    {
        delegate.addNextPageWatcher(watcher);
    }
}
