/*
 * Shows an input result set through a statement's select list: initialize binds the list to the
 * input's columns with a ColumnEvaluator. From then on the metadata comes from the evaluator, and
 * every getValue is evaluated against the input's current row. Movement goes straight to the
 * input, except when the input has no columns; then a local position stands in for exactly one
 * row. The setters must run before initialize, and initialize must run before any reading.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlStatement;

/**
 * The rows of an input result seen through a statement's select list, which a ColumnEvaluator
 * evaluates on each row. An input without columns stands for the one row of a SELECT without a
 * table.
 */
public class FilteredResultSet implements IResultSet {
  private final MetadataProvider connection;
  private final SqlStatement statement;
  private final IResultSet input;
  /**
   * Replaced through setEvaluator; a replacement after initialize would not be bound.
   */
  private ColumnEvaluator evaluator = new ColumnEvaluator();
  private boolean byAlias = true;
  private MetadataSchemaResolver schemaResolver;
  private QueryMetadata queryMetadata;
  private boolean autoClose = true;
  /**
   * Null until initialize, so getMetadata and getColumnCount need initialize first.
   */
  private ColumnInfo[] columns;
  private boolean oneRow;
  /**
   * Used only when oneRow is set: -1 before the row, 0 on it, 1 after it.
   */
  private int position = -1;

  public FilteredResultSet(MetadataProvider connection, SqlStatement statement, IResultSet input) {
    this.connection = connection;
    this.statement = statement;
    this.input = input;
  }

  /** Finds the column references of the statement in the input first. */
  public void setSchemaResolver(MetadataSchemaResolver schemaResolver) {
    this.schemaResolver = schemaResolver;
  }

  /** The query's options; its SourceResolvesFunctions says how functions are looked up. */
  public void setQueryMetadata(QueryMetadata queryMetadata) {
    this.queryMetadata = queryMetadata;
  }

  /** Whether close closes the input too (the default). */
  public void setAutoClose(boolean autoClose) {
    this.autoClose = autoClose;
  }

  /** byAlias: the input names the items of the select list by their aliases (the default). */
  void setEvaluator(ColumnEvaluator evaluator, boolean byAlias) {
    this.evaluator = evaluator;
    this.byAlias = byAlias;
  }

  /** Binds the select list to the input; call it once, before reading. */
  public void initialize() throws Exception {
    ColumnInfo[] inputColumns = input.getMetadata();
    oneRow = inputColumns.length == 0;
    // Without query metadata the precedence is null, and the evaluator gets no function lookup
    // option.
    String precedence = queryMetadata == null ? null : queryMetadata.getStringOption(DbOptions.SourceResolvesFunctions, null);
    evaluator.bind(connection, statement, inputColumns, byAlias, precedence, schemaResolver);
    columns = evaluator.getColumns();
  }

  public boolean previous() throws Exception {
    return oneRow ? absolute(position - 1) : input.previous();
  }

  public boolean next() throws Exception {
    return oneRow ? absolute(position + 1) : input.next();
  }

  public boolean absolute(int row) throws Exception {
    if (!oneRow)
      return input.absolute(row);
    // Clamping keeps the cursor on one of the three states. Calling next twice from -1 gives 0
    // (true), then 1 (false), and further calls stay at 1. absolute(5) gives 1 and absolute(-3)
    // gives -1, both false.
    position = Math.max(-1, Math.min(row, 1));
    return position == 0;
  }

  public void close() throws Exception {
    // With autoClose off, the caller still owns the input and must close it.
    if (autoClose)
      input.close();
  }

  public void addNextPageWatcher(INextPageWatcher watcher) {
    input.addNextPageWatcher(watcher);
  }

  public ColumnInfo[] getMetadata() {
    return columns;
  }

  public Object getValue(int column) throws Exception {
    // The input is passed so that the evaluator reads the input's current row; in one-row mode the
    // input itself is never moved.
    return evaluator.getValue(column, input);
  }

  public Object getValue(int column, int dataType) throws Exception {
    return evaluator.getValue(column, dataType, input);
  }

  public int getColumnCount() {
    return columns.length;
  }

  public int getRowsAffected() throws Exception {
    return input.getRowsAffected();
  }
}
