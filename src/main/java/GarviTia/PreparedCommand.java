/*
 * Holds a statement, its parser and its parameters, and runs them against the connection's data
 * access. execute drives a fixed order: configure, checkPreconditions and prepare run once,
 * guarded by the prepared flag, then resetState, executeInternal and processResult run on every
 * call. prepare resolves the table from the parser and then calls validateStatement and
 * prepareInsert, which are empty here for subclasses to fill. setConnection must be called before
 * anything that reaches the data access or the metadata.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataMetadata;
import cdata.sql.IResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.PreparedResult;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;
import java.util.Hashtable;

/**
 * One statement run through the connection's data access, as a template: the first execute
 * configures the command, checks it and prepares it; every execute resets its state, runs
 * executeInternal (by default executeQuery) and hands the result to processResult. close
 * releases it. Subclasses override the steps they need.
 */
public abstract class PreparedCommand {
  /** The connection the command runs on; context and connection are the same object. */
  protected ConnectionContext2 context;
  protected ConnectionContext2 connection;
  /** The options the command runs with: its connection's. */
  public ConnectionContext2 settings;
  /**
   * Set with setQuery, which also takes its parser; refreshParser writes a new parser back into
   * it.
   */
  protected SQLQuery query;
  protected SqlParser parser;
  /**
   * Never null after execute, because a null argument is replaced by an empty collection.
   */
  protected QueryParameterCollection parameters = new QueryParameterCollection();
  /** Handed to the data access with the query: the row limit, 0 for none. */
  protected int executionOptions;
  /**
   * Set once the first execute finishes preparing and never cleared, so a query or connection
   * changed after that is not prepared again.
   */
  private boolean prepared;
  /** The table the statement writes or reads first; set when the command is prepared. */
  protected SqlTable table;
  /** The query the data access last ran for this command; null until one ran. */
  protected Object preparedHandle;
  /** The context the query runs in, handed on with it. */
  protected Object sqlContext;
  /** Whether the source table of an INSERT ... SELECT is dropped after the run. */
  protected boolean dropTempTable;
  /** Whether writing to a view is refused, and whether the source's feature list is checked. */
  protected boolean checkViews = true;
  protected boolean checkProviderSupport;

  public void setConnection(ConnectionContext2 connection) {
    // All three fields point at the one connection, so a subclass may use whichever it reads.
    this.context = connection;
    this.connection = connection;
    this.settings = connection;
  }

  public void setQuery(SQLQuery query) {
    this.query = query;
    // The parser is taken from the query now; a later change to the query's parser is not seen
    // unless refreshParser runs.
    this.parser = query == null ? null : query.getQuery();
  }

  public void setExecutionOptions(int executionOptions) {
    this.executionOptions = executionOptions;
  }

  /**
   * The columns of each table the statement names, under the normalized table name, for wildcard
   * expansion (QueryRewriter.rewriteParser).
   */
  public Hashtable<String, ColumnMap> getColumnMaps() throws Exception {
    Hashtable<String, ColumnMap> maps = new Hashtable<>();
    // Tables with no metadata are skipped; the key is the normalized first name of the table, so
    // when two tables normalize alike one replaces the other.
    for (TableMetadata2 table : context.getTables(parser.getStatement()).values())
      if (!table.isEmpty())
        maps.put(TextUtil.normalize(table.getTableName(0)), new ColumnMap(table));
    return maps;
  }

  protected IDataAccess getDataAccess() throws Exception {
    return context.getDataAccess();
  }

  public void setParameters(QueryParameterCollection parameters) {
    this.parameters = parameters;
  }

  public int getExecutionOptions() {
    return executionOptions;
  }

  public Object getSqlContext() {
    return sqlContext;
  }

  /** The settings the query is run under: the connection's. */
  public Object getQuerySettings() {
    return settings;
  }

  /** Batch runs are not told apart from others, nor are results kept: the id and flags are not used. */
  public void setBatchId(String batchId) {}

  public void setCacheable(boolean cacheable) {}

  public void setBatchMode(boolean batchMode) {}

  /** Statements here read no context variables. */
  public void setContextVariables(Hashtable<String, String> contextVariables) {}

  /** Runs the command with the parameters (null for none) and returns its result. */
  public IResultSet execute(QueryParameterCollection params) throws Exception {
    this.parameters = params == null ? new QueryParameterCollection() : params;
    // If configure, checkPreconditions or prepare throws, the flag stays unset and the next call
    // starts preparing again from configure.
    if (!prepared) {
      configure();
      checkPreconditions();
      prepare();
      prepared = true;
    }
    // resetState runs before every run, the first one included, so per-run state is cleared even
    // right after preparation.
    resetState();
    return processResult(executeInternal());
  }

  public void configure() {}

  protected void checkPreconditions() throws Exception {}

  /** Finds the table, checks the statement and, for an INSERT, readies it (prepareInsert). */
  protected void prepare() throws Exception {
    // The table is found before validation, so validateStatement and prepareInsert can read it; it
    // is null when the statement has none.
    table = resolveTable();
    validateStatement();
    prepareInsert();
  }

  protected void validateStatement() throws Exception {}

  protected void prepareInsert() throws Exception {}

  /** The statement's table; null for none or for text that was not parsed. */
  protected SqlTable resolveTable() throws Exception {
    return parser == null || parser.getStatement() == null ? null : parser.getStatement().getTable();
  }

  /** A write must name the table it writes. */
  protected void checkStatement() throws Exception {
    if (table == null)
      throw ExceptionFactory.create("Statement", "The statement names no table.", new Object[0]);
  }

  /** Rewrites the statement for the source; true when it changed. Nothing is rewritten by default. */
  public boolean normalizeStatement() throws Exception {
    return false;
  }

  /** Takes the parser a rewrite changed as the command's statement. */
  protected void refreshParser(SqlParser parser) throws Exception {
    // The new parser replaces the old one in both this command and its query, and the table is
    // resolved again because the rewritten statement may name another.
    this.parser = parser;
    if (query != null)
      query.setQuery(parser);
    table = resolveTable();
  }

  /** The columns and views of tables, as the connection's data access reports them. */
  protected IDataMetadata getMetadata() {
    // A new adapter on each call, which looks up the data access on each lookup instead of holding
    // it.
    return new IDataMetadata() {
      public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) throws Exception {
        return getDataAccess().getColumns(catalog, schema, table, null);
      }

      public TableInfo[] getViewMetadata(String catalog, String schema, String table) throws Exception {
        // Only entries of type VIEW are asked for, so a non-empty answer means the name is a view.
        return getDataAccess().getTables(catalog, schema, table, new String[] {"VIEW"});
      }
    };
  }

  protected ColumnInfo[] loadColumnInfos(IDataMetadata metadata) throws Exception {
    // Needs the table to be set, that is, prepare has run and the statement named a table;
    // otherwise reading its catalog throws.
    return metadata.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());
  }

  /** Whether the connection gives its NormalizationOptions as a list of step names. */
  protected boolean hasNormalizationOptions() {
    // Any other form of the option, or no option at all, counts as not set.
    return connection.getOption(DbOptions.NormalizationOptions) instanceof String[];
  }

  protected void applyNormalization(SqlParser parser, NormalizationOption option) throws Exception {
    parser.normalize(option, getMetadata());
  }

  /** Readies a statement the command built itself for its run; the data access below does what it needs. */
  protected void prepareParser(SqlParser parser) throws Exception {}

  protected void bindParameters(SqlParser parser, QueryParameterCollection params, Object parameterSettings) {
    SqlUtils2.bindParameters(parser, params, parameterSettings);
  }

  /** The query as the data access runs it: kept as the handle the next run of the command reuses. */
  protected SQLQuery prepareQuery(IDataAccess dataAccess, SQLQuery query) throws Exception {
    // The handle is the query object itself, so nothing is compiled on the data access side.
    preparedHandle = query;
    return query;
  }

  protected void resetState() throws Exception {}

  protected IResultSet executeInternal() throws Exception {
    return executeQuery();
  }

  /** Sends the query with the parameters to the data access. */
  protected IResultSet executeQuery() throws Exception {
    // executionOptions and the parameters bound by execute are passed along unchanged.
    return getDataAccess().executeQuery(query, parameters, executionOptions);
  }

  protected IResultSet processResult(IResultSet result) throws Exception {
    return result;
  }

  /** The result columns and parameters the source reports before running; null if it cannot. */
  public PreparedResult describe() throws Exception {
    return null;
  }

  /** Stops the command while another thread runs it. */
  public void cancel() throws Exception {}

  public void release() throws Exception {}

  public void close() throws Exception {
    // Closing is releasing: a subclass that holds resources overrides release, and close follows
    // it.
    release();
  }
}
