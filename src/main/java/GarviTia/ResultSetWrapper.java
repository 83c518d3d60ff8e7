package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

/**
 * Adapts a RowCursor to IResultSet. Every call forwards to the delegate, and the wrapper keeps no
 * state of its own.
 */
final class ResultSetWrapper implements IResultSet
{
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

    public boolean absolute(int i) throws Exception
    {
        return delegate.absolute(i);
    }

    public void close() throws Exception
    {
        delegate.close();
    }

    public ColumnInfo[] getMetadata() throws Exception
    {
        return delegate.getMetadata();
    }

    public Object getValue(int i) throws Exception
    {
        // Reads using the column's declared data type. i indexes the metadata array directly, so
        // it shares that array's base.
        return getValue(i, delegate.getMetadata()[i].getDataType());
    }

    public Object getValue(int i, int j) throws Exception
    {
        return delegate.getValue(i, j);
    }

    public int getColumnCount()
    {
        return delegate.getColumnCount();
    }

    public int getRowsAffected() throws Exception
    {
        return delegate.getRowsAffected();
    }

    public void addNextPageWatcher(INextPageWatcher inextpagewatcher)
    {
        delegate.addNextPageWatcher(inextpagewatcher);
    }
}
