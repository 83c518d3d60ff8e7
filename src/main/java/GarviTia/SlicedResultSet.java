/*
 * Reads the rows of several SELECTs as one forward-only result. slice indexes the SELECT whose
 * rows current holds. When current runs out, next moves to the following slice and builds and
 * registers a statement for it from the options' context. The first slice that runs, through next
 * or getMetadata, fixes the columns. absolute and previousSlice close the open slice and move
 * slice back, so the next read starts again.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;

import java.util.List;

/**
 * The rows of a table's slices, one slice after another; each slice is pushed as the table's
 * query would be (to the engine's chain when streamed, else to the data access), when reading
 * reaches it. All slices have the columns of the first.
 */
public class SlicedResultSet implements IResultSet {
  private final List<SqlQueryStatement> selects;
  private final IDataAccess dataAccess;
  private final ExecModelContract model;
  private final int behavior;
  private final QueryOptions options;
  private final boolean streamed;
  /**
   * -1 means that no slice has run; nextSlice raises it before each run.
   */
  private int slice = -1;
  private IResultSet current;
  private ColumnInfo[] columns;

  public SlicedResultSet(List<SqlQueryStatement> selects, IDataAccess dataAccess, ExecModelContract model, int behavior,
      QueryOptions options, boolean streamed) {
    this.selects = selects;
    this.dataAccess = dataAccess;
    this.model = model;
    this.behavior = behavior;
    this.options = options;
    this.streamed = streamed;
  }

  /** Steps back before the open slice, which the next read runs again from its start. */
  public void previousSlice() throws Exception {
    closeSlice();
    // For example, with slice 2 open, slice becomes 1 and the next read runs slice 2 again from
    // its first row. The clamp keeps slice at -1 when it steps back from slice 0.
    slice = Math.max(slice - 1, -1);
  }

  private void nextSlice() throws Exception {
    closeSlice();
    ConnectionContext context = options.getContext();
    // Each slice gets a new statement built from its SELECT and from the context's statement and
    // options, registered before it runs.
    ExecStatement st = model.createStatement(context.getStatement(), new SqlParser(selects.get(++slice)), null, context.getExecOptions());
    model.registerStatement(st);
    // streamed chooses the engine model as the executor, otherwise the data access; either way the
    // statement's own parameters are passed.
    current = (streamed ? model : dataAccess).executeQuery(st, st.getQueryParameters(), behavior);
    // Only the first slice run sets columns; later slices are taken to have the same ones.
    if (columns == null)
      columns = current.getMetadata();
  }

  private void closeSlice() throws Exception {
    if (current != null)
      current.close();
    current = null;
  }

  public boolean next() throws Exception {
    // A slice with no rows is skipped, and the loop goes on until a slice yields a row or none are
    // left.
    while (current == null || !current.next()) {
      // With no slice left, next returns false, and the exhausted slice stays open until close.
      if (slice + 1 >= selects.size())
        return false;
      nextSlice();
    }
    return true;
  }

  public boolean previous() {
    return false;
  }

  /** Only the start (ScrollableCursor.START): the slices run again from the first. */
  public boolean absolute(int row) throws Exception {
    closeSlice();
    slice = -1;
    // The result is always false and row is not read; the restart happens at the next call to
    // next.
    return false;
  }

  public void close() throws Exception {
    closeSlice();
  }

  public void addNextPageWatcher(INextPageWatcher watcher) {
  }

  /** The first slice runs for its columns if no slice has yet. */
  public ColumnInfo[] getMetadata() throws Exception {
    if (columns == null)
      nextSlice();
    return columns;
  }

  public Object getValue(int column) throws Exception {
    // Only valid after next has returned true, since current is null before any slice runs.
    return current.getValue(column);
  }

  public Object getValue(int column, int dataType) throws Exception {
    return current.getValue(column, dataType);
  }

  public int getColumnCount() {
    // Stays 0 until a slice has run.
    return columns == null ? 0 : columns.length;
  }

  public int getRowsAffected() {
    return -1;
  }
}
