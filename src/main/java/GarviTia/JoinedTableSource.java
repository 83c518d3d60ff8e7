/*
 * Runs one table of a FROM chain as the inner side of a nested-loop join. open fixes the options
 * and columns and opens the source. Then start is called for each outer row, and next returns
 * joined rows (outer values, then this table's) until it gives null. A non-dependent source is
 * read once, its rows cached in rows and replayed through index for later outer rows. A dependent
 * source is reopened on every start.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.JoinType;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A FROM table joined in a nested loop. Inner and cross joins give the pairs that meet the
 * condition; a LEFT join gives the outer row with NULLs once when none does; a LEFT_SEMI join
 * gives the first pair only. An inner source is read once and its rows kept, so later outer rows
 * rewind to them; a dependent source (its query takes parameters from the outer row) is opened
 * again for each outer row. The subclass reads the source through the hooks.
 */
public abstract class JoinedTableSource implements ExecNode, INextPageWatcher {
  private final SqlTable table;
  private final JoinType joinType;
  private final CancelState cancelState;
  private final boolean hookNext;
  private TreeNode condition;
  private QueryOptions options;
  private ColumnInfo[] outerColumns;
  private int behavior;
  private boolean dependent;
  private Object source;
  private ColumnInfo[] columns;
  private final List<DataRow> rows = new ArrayList<DataRow>();
  private boolean complete;
  private int index;
  private DataRow outer;
  /**
   * Whether any pair has met the condition since the last start; a LEFT join pads with NULLs only
   * when this stays false.
   */
  private boolean matched;
  private boolean done;

  /** hookNext: the node watches the source's pages (INextPageWatcher). */
  protected JoinedTableSource(SqlTable table, JoinType joinType, CancelState cancelState, boolean hookNext, ConnectionContext context) {
    this.table = table;
    this.joinType = joinType;
    this.cancelState = cancelState;
    this.hookNext = hookNext;
  }

  /** Whether the table's query takes parameters from the outer row (the options hold a ParamSource for it). */
  public boolean isDependent() {
    return dependent;
  }

  public void setCondition(TreeNode condition) {
    this.condition = condition;
  }

  public ColumnInfo[] open(QueryOptions options, ColumnInfo[] outerColumns, int behavior) throws Exception {
    this.options = options;
    this.outerColumns = outerColumns;
    this.behavior = behavior;
    SqlQueryStatement query = table.getQuery();
    // Decided once here: without a ParamSource for the query, the source is read only once.
    dependent = query != null && options.getParamSource(query) != null;
    openSource(null);
    return columns;
  }

  private void openSource(DataRow outerRow) throws Exception {
    close();
    source = open(options, table, outerColumns, outerRow, behavior);
    if (hookNext)
      watchNextPage(source, this);
    columns = getSourceMetadata(source, options);
    rewind(source);
    // The cache belongs to the old source, so it is dropped. In schema-only mode complete starts
    // true and no row is fetched.
    rows.clear();
    complete = ExecutionFlags.isSchemaOnly(behavior);
  }

  public void start(DataRow outer) throws Exception {
    // With no outer row, the source opened by open is used as it is.
    if (dependent && outer != null)
      openSource(outer);
    this.outer = outer;
    index = 0;
    matched = false;
    done = false;
  }

  public DataRow next() throws Exception {
    while (!done) {
      // Checked before every candidate, so a cancel also stops a long run of rejected pairs.
      if (cancelState.isCancelled())
        throw new SqlException("ExecModel", "The query was cancelled.");
      DataRow values = nextValues();
      if (values == null) {
        done = true;
        // Reached once per start: a LEFT join with no match gives one row of outer values plus
        // NULLs; otherwise null ends this outer row.
        return joinType == JoinType.LEFT && !matched ? join(null) : null;
      }
      DataRow row = join(values);
      ValueHolder meets = condition == null ? null : condition.evaluate(row);
      // Only a non-null TRUE accepts the pair. A NULL result, such as a.x = b.x where b.x is NULL,
      // rejects it like false.
      if (condition == null || (!meets.isNull() && Boolean.TRUE.equals(meets.getValue()))) {
        matched = true;
        // LEFT_SEMI stops after its first accepted pair, so each outer row is emitted at most
        // once.
        done = joinType == JoinType.LEFT_SEMI;
        return row;
      }
    }
    return null;
  }

  /** The kept rows first, then the source's; only an inner source (one with outer rows) keeps them. */
  private DataRow nextValues() throws Exception {
    if (index < rows.size())
      return rows.get(index++);
    if (complete)
      return null;
    DataRow values = fetchRow(source, new DataRow(isRsbTimeUsed()));
    if (values == null) {
      complete = true;
    } else if (outer != null) {
      rows.add(values);
      index++;
    }
    return values;
  }

  /** The outer values, then this source's (NULLs of its column types when values is null). */
  private DataRow join(DataRow values) {
    DataRow row = new DataRow(isRsbTimeUsed());
    for (int i = 0; outer != null && i < outer.size(); i++)
      row.addValue(outer.getNode(i));
    for (int i = 0; i < columns.length; i++)
      row.addValue(values != null ? values.getNode(i) : new TypedValue(null, columns[i].getDataType(), isRsbTimeUsed()));
    return row;
  }

  public void close() throws Exception {
    if (source != null)
      closeSource(source);
    // Setting source to null makes a second close, including the one at the start of openSource,
    // do nothing.
    source = null;
  }

  /** Whether dates and times are read as RsbDateTime values. */
  protected boolean isRsbTimeUsed() {
    return false;
  }

  /** Registers the node with the source, which tells it of the pages it fetches. */
  protected abstract void watchNextPage(Object source, INextPageWatcher watcher);

  /** For a paged source (IPageResult): the rows of its next page, -1 when there is none. */
  protected abstract int fetchNextPage(Object source) throws Exception;

  /** For a paged source (IPageResult): back to the start of its page, and its rows. */
  protected abstract int fetchCurrentPage(Object source) throws Exception;

  /** Appends the values of the source's next row to row; null at the end. */
  protected abstract DataRow fetchRow(Object source, DataRow row) throws Exception;

  /** Back before the source's first row. */
  protected abstract void rewind(Object source) throws Exception;

  /** Opens the table's source; outerRow is the outer row for a dependent source, else null. */
  protected abstract Object open(QueryOptions options, SqlTable table, ColumnInfo[] outerColumns, DataRow outerRow, int behavior)
      throws Exception;

  protected abstract void closeSource(Object source) throws Exception;

  protected abstract ColumnInfo[] getSourceMetadata(Object source, QueryOptions options) throws Exception;
}
