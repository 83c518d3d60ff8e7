package GarviTia;

import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.PreparedResult;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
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
  protected SQLQuery query;
  protected SqlParser parser;
  protected QueryParameterCollection parameters = new QueryParameterCollection();
  /** Handed to the data access with the query: the row limit, 0 for none. */
  protected int executionOptions;
  private boolean prepared;

  public void setConnection(ConnectionContext2 connection) {
    this.context = connection;
    this.connection = connection;
    this.settings = connection;
  }

  public void setQuery(SQLQuery query) {
    this.query = query;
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
    for (TableMetadata2 table : context.getTables(parser.getStatement()).values())
      if (!table.isEmpty())
        maps.put(TextUtil.normalize(table.getTableName(0)), new ColumnMap(table));
    return maps;
  }

  protected IDataAccess getDataAccess() throws Exception {
    return context.getDataAccess();
  }

  /** Runs the command with the parameters (null for none) and returns its result. */
  public IResultSet execute(QueryParameterCollection params) throws Exception {
    this.parameters = params == null ? new QueryParameterCollection() : params;
    if (!prepared) {
      configure();
      checkPreconditions();
      prepare();
      prepared = true;
    }
    resetState();
    return processResult(executeInternal());
  }

  public void configure() {}

  protected void checkPreconditions() throws Exception {}

  protected void prepare() throws Exception {}

  protected void resetState() throws Exception {}

  protected IResultSet executeInternal() throws Exception {
    return executeQuery();
  }

  /** Sends the query with the parameters to the data access. */
  protected IResultSet executeQuery() throws Exception {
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
    release();
  }
}
