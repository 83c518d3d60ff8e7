/*
 * Holds one connection's properties in a map keyed by lower-case names, and answers the engine's
 * questions about options, capabilities, metadata, logging and data access from them. create fills
 * the map from the URL and then from info. Options read a property first and fall back to
 * ProviderInfo's defaults. setSource must run before getDataAccess, which stays null until then.
 * The function registry, memory store, bulk rows, result info, data-access chain and cache
 * database are each built on first use and then shared. Many public methods are aliases that route
 * to a few getters.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluation;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.ITableMatch;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.NormalizationOption;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.TablePartType;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The engine's side of one connection: its connection properties under lower-case names, its
 * logger (the Logfile property) and the ODBC bridge that opened it. Options are the connection
 * properties of their names, else ProviderInfo's defaults for an ODBC source.
 */
public class ConnectionContext2 implements MetadataProvider, TypedConnection, DbConnection {
  /**
   * Insertion order is kept, so listConnectionPropertyNames gives names in the order they were
   * first put. Keys are always lower case because every write goes through putProperty. Values are
   * never null, since a null removes the key.
   */
  private final Map<String, Object> properties = new LinkedHashMap<>();
  private JdbcOdbcDriver bridge;
  public int trialRowsLimit;

  /**
   * Properties from the URL ("jdbc:jdbcodbc:DSN=x;UID=u", or the text after the prefix when it
   * holds no '='), then from info, which wins. Values keep their quotes or braces, so they reach
   * ODBC as written.
   */
  public static ConnectionContext2 create(String url, Properties info) {
    ConnectionContext2 context = new ConnectionContext2();
    // When normalizeProperty gives an empty string, the prefix is stripped in any case:
    // "JDBC:JdbcOdbc:mydsn" becomes "mydsn".
    String text = JdbcOdbcDriver.normalizeProperty(url);
    if (text.isEmpty())
      text = url.replaceFirst("(?i)^jdbc:jdbcodbc:", "");
    // Each pair goes through putProperty, so names fold to lower case and a name given twice keeps
    // its later value.
    for (DriverPropertyInfo p : JdbcOdbcDriver.parseConnectionString(text, false, false))
      context.putProperty(p.name, p.value);
    // Applied after the URL, so an info "UID" replaces a URL "uid": both fold to the key "uid".
    if (info != null)
      for (String name : info.stringPropertyNames())
        context.putProperty(name, info.getProperty(name));
    return context;
  }

  /** A fresh list of the lower-case names: callers may change it. */
  public List<String> listConnectionPropertyNames() {
    // A copy, so changes to it leave the property map untouched.
    return new ArrayList<>(properties.keySet());
  }

  public String getConnectionProperty(String name) {
    // The requested name is folded the same way as stored keys, so "Logfile" and "LOGFILE" find
    // one entry. Locale.ROOT keeps the folding independent of the JVM's locale.
    Object value = properties.get(name.toLowerCase(Locale.ROOT));
    return value == null ? null : value.toString();
  }

  public void setConnectionProperty(String name, String value) {
    putProperty(name, value);
  }

  /** A null value removes the property. */
  public void putProperty(String name, Object value) {
    String key = name.toLowerCase(Locale.ROOT);
    if (value == null)
      properties.remove(key);
    else
      properties.put(key, value);
  }

  /** The property as an integer; absent or not a number gives the default. */
  public int getIntProperty(String name, int defaultValue) {
    try {
      String value = getConnectionProperty(name);
      // The value is trimmed, so " 5 " gives 5. "abc" or an overflowing "99999999999" throw
      // NumberFormatException and give defaultValue.
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** The property as a boolean (true/yes/1, false/no/0); absent or anything else gives the default. */
  public boolean getBooleanOption(String name, boolean defaultValue) {
    return toBoolean(getConnectionProperty(name), defaultValue);
  }

  private static boolean toBoolean(String value, boolean defaultValue) {
    try {
      // A SqlException from StringUtils2.toBoolean is swallowed here, so a bad value yields
      // defaultValue instead of failing the caller.
      return StringUtils2.toBoolean(value, defaultValue);
    } catch (SqlException e) {
      return defaultValue;
    }
  }

  public boolean getBooleanOption(DbOptions option, boolean defaultValue) {
    // The null default lets an absent option reach toBoolean, which then returns defaultValue. A
    // ProviderInfo default still applies first through getOption.
    return toBoolean(getStringOption(option, null), defaultValue);
  }

  public boolean getBoolean(DbOptions option, boolean defaultValue) {
    return getBooleanOption(option, defaultValue);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    return getBooleanOption(name, defaultValue);
  }

  public boolean getBooleanProperty(String name, boolean defaultValue) {
    return getBooleanOption(name, defaultValue);
  }

  public boolean getBooleanProperty(DbOptions option, boolean defaultValue) {
    return getBooleanOption(option, defaultValue);
  }

  public String getStringOption(DbOptions option, String defaultValue) {
    Object value = getOption(option);
    return value == null ? defaultValue : value.toString();
  }

  public String getString(DbOptions option, String defaultValue) {
    return getStringOption(option, defaultValue);
  }

  public int getIntOption(DbOptions option, int defaultValue) {
    // The text comes from getOption, so a connection property wins over ProviderInfo's default
    // before StringUtils2.toInt reads it.
    return StringUtils2.toInt(getStringOption(option, null), defaultValue);
  }

  /** A comma-separated option as its items. */
  public String[] getStringArray(DbOptions option, String[] defaultValue) {
    String value = getStringOption(option, null);
    return value == null ? defaultValue : StringUtils2.split(value, true, ",");
  }

  /** Whether the source runs that part of SQL ("aggs", "joins", "orderby" ...): ProviderInfo's capabilities. */
  public boolean hasCapability(String capability) {
    // The capability list is split on every call. Only ProviderInfo is read: connection properties
    // cannot add or remove a capability.
    return StringUtils2.contains(StringUtils2.split(ProviderInfo.getSqlCapabilities(), true, ","), capability);
  }

  public boolean supports(String capability) {
    return hasCapability(capability);
  }

  /**
   * The prefix of the tables the engine answers itself rather than the source, its system tables
   * (sys_sqlinfo ...); SqlUtils2.applyScope marks them before a query is evaluated.
   */
  public String getScope() {
    return "sys_";
  }

  public boolean isQueryPassthrough() {
    // Looked up as "querypassthrough"; a value that is not a boolean gives false.
    return getBooleanOption("QueryPassthrough", false);
  }

  /** The connection offers no services of its own. */
  public Object getService(Class<?> type) {
    return null;
  }

  /** A new SqlCapabilityEvaluation over this connection's capabilities; a SQL-92 source runs no PIVOT or UNPIVOT. */
  public IQueryEvaluation getQueryEvaluation() {
    // The anonymous subclass rejects any table with a pivot before consulting the base check. A
    // null table passes the first test and is left to super.checkTable.
    SqlCapabilityEvaluation evaluation = new SqlCapabilityEvaluation() {
      protected boolean checkTable(SqlTable table) {
        return (table == null || table.getPivot() == null) && super.checkTable(table);
      }
    };
    evaluation.setConnection(this);
    return evaluation;
  }

  /** The connection is its own. */
  public IDataConnection getConnection() {
    return this;
  }

  /** Table names reach the source as the statement writes them. */
  public int getNamingOptions() {
    return TableNameRewriter.MODE_DEFAULT;
  }

  /** The NormalizationOptions option's names; none by default. */
  public NormalizationOption getNormalizeFlags() {
    // When neither the connection nor ProviderInfo gives the option, the empty array yields no
    // flags.
    return NormalizationOption.buildNormalizationOption(getStringArray(DbOptions.NormalizationOptions, new String[0]));
  }

  /** The table's columns, those of its primary key marked as keys. */
  public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
    // This needs setSource first: getDataAccess returns null until a source is set. It makes two
    // calls to the source, one for columns and one for primary keys.
    return markKeys(getDataAccess().getColumns(catalog, schema, table, null), catalog, schema, table);
  }

  /** The columns, those named in the table's primary key (ignoring case) marked as keys. */
  public ColumnInfo[] markKeys(ColumnInfo[] columns, String catalog, String schema, String table) throws Exception {
    // The clone keeps the caller's array unchanged. Unmatched entries are the same ColumnInfo
    // objects in both arrays.
    ColumnInfo[] keyed = columns.clone();
    // Every key column is compared with every column. With key columns "ID" and "Region" and
    // columns id, name, region, entries 0 and 2 are replaced. The copy repeats every attribute
    // except the key flag, which is the literal true.
    for (PrimaryKeyInfo key : getDataAccess().getPrimaryKeys(catalog, schema, table))
      for (int i = 0; i < keyed.length; i++) {
        ColumnInfo c = keyed[i];
        if (StringUtils2.equalsIgnoreCase(key.getColumnName(), c.getColumnName()))
          keyed[i] = ColumnInfo.createFrom(c, c.getOrdinal(), c.getCatalogName(), c.getSchemaName(), c.getTableName(), c.getTableAlias(), c.getColumnName(),
              c.getColumnAlias(), c.getDataType(), c.getBinaryDataType(), c.getColumnSize(), c.getPrecision(), c.getScale(), c.getIsDbGenerated(),
              c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(), c.getIsReadonly(), true, c.getIsAutoIncrement(), c.getDescription(), c.getReference());
      }
    return keyed;
  }

  private FunctionRegistry functions;

  /**
   * Built and initialised once, on first use. Functions added through registerFunction therefore
   * stay for the connection's life.
   */
  private FunctionRegistry functions() {
    if (functions == null) {
      functions = new FunctionRegistry(this);
      functions.init();
    }
    return functions;
  }

  /** The connection's functions, as the statement sees them. */
  public IFunctionResolver getFunctionResolver(SqlStatement statement) {
    return functions().withStatement(statement);
  }

  /** Adds a function to this connection's; a name given again replaces the earlier one. */
  public void registerFunction(IFunction function) {
    functions().registerCustom(function);
  }

  /**
   * The columns the source reports for the table, all of them or those not hidden; when
   * required, a table the source does not know is an error.
   */
  public TableMetadata2 getTable(String catalog, String schema, String table, boolean includeHidden, boolean required) throws Exception {
    // The column list is fetched without a column filter (null). TableMetadata2 does the hiding
    // and the required check.
    return TableMetadata2.fromColumns(getDataAccess().getColumns(catalog, schema, table, null), table, includeHidden, required);
  }

  /**
   * The columns of each named table the statement reads or writes, subqueries included, under the
   * table's alias (or name) in lower case. A table the source does not know has no columns.
   */
  public Hashtable<String, TableMetadata2> getTables(SqlStatement statement) throws Exception {
    // Keys are the lower-case valid names, so two tables sharing an alias or name keep only the
    // later one. includeHidden is true and required is false, so unknown tables do not throw here.
    Hashtable<String, TableMetadata2> tables = new Hashtable<>();
    for (SqlTable t : SqlUtilities.getTables(statement, NAMED_TABLES))
      tables.put(t.getValidName().toLowerCase(Locale.ROOT), getTable(t.getCatalog(), t.getSchema(), t.getName(), true, false));
    return tables;
  }

  /**
   * Only SimpleTable parts are collected, and create hands back each table unchanged rather than a
   * copy.
   */
  private static final ITableMatch NAMED_TABLES = new ITableMatch() {
    public boolean accept(SqlTable table, TablePartType part) {
      return part == TablePartType.SimpleTable;
    }

    public SqlTable create(SqlTable table, TablePartType part) {
      return table;
    }

    public boolean unwind(SqlTable table, TablePartType part) {
      return true;
    }
  };

  /** Writes values in the text form the user reads them in. */
  public TypeConverter getUserConverter() {
    return TypeConverter.DEFAULT;
  }

  /** Reads values from the text form of JDBC literals. */
  public TypeConverter getJdbcConverter() {
    return TypeConverter.DEFAULT;
  }

  /** Settings are connection properties of the same name. */
  public int getSetting(String name, int defaultValue) {
    return getIntProperty(name, defaultValue);
  }

  /** The Verbosity the Logfile is written with (default 1). */
  public int getLogLevel() {
    return getLogVerbosity();
  }

  /** Logs to the Logfile, when the level is within its verbosity. */
  public void log(String message, int level) {
    // No module is passed, so the message is logged without one.
    getLogger().log(level, (ILogModule) null, message);
  }

  /**
   * A DelegatingLogger over the logger the bridge configured on the Logfile; without a Logfile it
   * logs nothing.
   */
  public ILogger getLogger() {
    // A new DelegatingLogger is built on every call. The file name is the raw "logfile" property,
    // and an empty one counts as absent.
    String file = getConnectionProperty("logfile");
    return new DelegatingLogger(Utils.isNullOrEmpty(file) ? null : FileLogger.getLogger(file));
  }

  public JdbcOdbcDriver getBridge() {
    return bridge;
  }

  /** Set before the bridge's doConnect, which opens the ODBC session from these properties. */
  public void setBridge(JdbcOdbcDriver bridge) {
    this.bridge = bridge;
  }

  private IDataAccess source, dataAccess;
  private SchemaProvider schemaProvider;

  /** The bottom of the data-access chain: the connection's ODBC session. */
  void setSource(IDataAccess source) {
    this.source = source;
  }

  /**
   * Where the connection's statements and catalog calls go: the engine (ExecModel) over a
   * ForwardingDataAccess over the ODBC session; between them they evaluate what the source does not.
   */
  public IDataAccess getDataAccess() {
    // The chain is built once, when a source exists. Before setSource the call returns null and
    // remembers nothing. After the chain is built, a later setSource no longer changes it.
    if (dataAccess == null && source != null)
      dataAccess = new ExecModel(this, new ForwardingDataAccess(this, source));
    return dataAccess;
  }

  public IDataAccess getTopDataAccess() {
    return getDataAccess();
  }

  /** The application's schema definitions; null for none. */
  public void setSchemaProvider(SchemaProvider schemaProvider) {
    this.schemaProvider = schemaProvider;
  }

  private ConnectionContext cache;

  /**
   * false: the cache database, connected on first use through the JDBC driver class CacheDriver
   * (default: the one DriverManager finds for the URL) to the URL CacheConnection; Oracle's OCI
   * driver class gives an Oracle destination (OracleOciDataAccess).
   */
  public IDataAccess getDataAccess(boolean useSource) throws Exception {
    if (useSource)
      return getDataAccess();
    // The cache database is opened once. connect runs before the field is set, so when connecting
    // throws, cache stays null and the next call tries again.
    if (cache == null) {
      String url = getConnectionProperty("cacheconnection");
      // Checked before any driver lookup, so a missing CacheConnection fails with this message
      // rather than a DriverManager error.
      if (Utils.isNullOrEmpty(url))
        throw new SqlException("Cache", "The connection has no cache database.");
      String driver = getConnectionProperty("cachedriver");
      if (Utils.isNullOrEmpty(driver))
        driver = DriverManager.getDriver(url).getClass().getName();
      ConnectionContext access = OracleOciDataAccess.isOciDriver(driver) ? new OracleOciDataAccess(this) : new ConnectionContext(this, DriverFactory.create(driver), url);
      access.connect();
      cache = access;
    }
    return cache;
  }

  /** Closes the cache database, if it was opened. */
  void disconnectCache() throws SQLException {
    try {
      // When disconnect throws, cache keeps its old value, because the reset below is skipped.
      if (cache != null)
        cache.disconnect();
    } catch (Exception x) {
      // SQLExceptions pass through unchanged. Any other failure is converted by
      // DecodeException.convert and wrapped by DriverException.create.
      throw x instanceof SQLException ? (SQLException) x : DriverException.create(DecodeException.convert(x));
    }
    cache = null;
  }

  public IDataAccess openDataAccess(boolean source) throws Exception {
    return getDataAccess(source);
  }

  /** A boolean option (true/yes/1), false when absent. */
  public boolean isOptionEnabled(DbOptions option) {
    return getBooleanOption(option, false);
  }

  /** The connection properties. */
  public Map<String, Object> getConnectionSettings() {
    return getParseOptions();
  }

  /**
   * The dialect the driver prints its own statements in (CHECKCACHE), to be parsed again: ODBC's
   * quoting, with the parameters under their names; ConnectionWrapper prints ? markers for ODBC.
   */
  public Dialect getDialect() {
    // A new dialect is built on every call, so a caller changing its options affects no one else.
    Dialect dialect = new OdbcDialect();
    dialect.setRebuildOptions(new RebuildOptions("\"%s\"", "@", true, false, true, false, false));
    return dialect;
  }

  /** The context this connection's formulas are evaluated in: its functions, which convert their own arguments. */
  public FormulaEvaluationContext getFormulaContext() {
    // A new context is built on every call. The null comparer and converters leave value handling
    // to the functions themselves.
    return new FormulaEvaluationContext() {
      public IDataConnection getConnection() {
        return ConnectionContext2.this;
      }

      public IValueComparer getComparer() {
        return null;
      }

      public IValueConverter getConverter() {
        return null;
      }

      public IValueConverter getClientConverter() {
        return null;
      }

      /** Formulas here read no columns. */
      public ColumnInfo getMetadata(SqlColumn column) {
        return null;
      }

      public boolean getAcceptSourceDateTimeString() {
        return false;
      }

      public Hashtable<String, Object> getPreEvaluateValues() {
        // A fresh empty table is returned each time, so values put into it are not kept between
        // calls.
        return new Hashtable<>();
      }
    };
  }

  /** Values reach the user's text form through the user converter. */
  public TypeConverter getTypeConverter() {
    return getUserConverter();
  }

  /** The connection property of the option's name, as given, else ProviderInfo's default; null for neither. */
  public Object getOption(DbOptions option) {
    // The key is the enum constant's name folded: DbOptions.NormalizationOptions is read as
    // "normalizationoptions". Values come back as stored, which are strings when they came through
    // create.
    Object value = properties.get(option.name().toLowerCase(Locale.ROOT));
    return value != null ? value : ProviderInfo.getDefault(option);
  }

  /** The options statements are parsed and bound under: the connection properties. */
  public Map<String, Object> getParseOptions() {
    // An unmodifiable view, not a copy. Later putProperty calls show through it, and writes
    // through it throw UnsupportedOperationException.
    return Collections.unmodifiableMap(properties);
  }

  public Object getParameterOptions() {
    return getParseOptions();
  }

  private MemoryStore memoryStore;
  private BulkRows bulkRows;
  private ResultInfo resultInfo;

  /** The connection's memory tables. */
  public MemoryStore getMemoryStore() {
    // Created on first use; getContext and the batch staging share this one store.
    if (memoryStore == null)
      memoryStore = new MemoryStore();
    return memoryStore;
  }

  /** The context bulk rows reach their default (#TEMP) tables through: the memory tables. */
  public MemoryStore getContext() {
    return getMemoryStore();
  }

  public BulkRows getBulkRows() {
    // Built once over this connection and shared by every caller.
    if (bulkRows == null)
      bulkRows = new BulkRows(this);
    return bulkRows;
  }

  /** An ODBC source adds no columns of its own to the LastResultInfo table. */
  public BulkInfoSource getBulkInfoSource() {
    return null;
  }

  /** The record of the last write; its columns are the LastResultInfo table's. */
  public ResultInfo getResultInfoSource() {
    // One record per connection, so each write overwrites what the previous one recorded.
    if (resultInfo == null)
      resultInfo = new ResultInfo(this);
    return resultInfo;
  }

  /** The record of the last write: the same object as getResultInfoSource. */
  public ResultInfo getResultInfo() {
    return getResultInfoSource();
  }

  /** A new batch of the statement's connection: rows are staged in this connection's memory tables. */
  public IBatchOperationMgr getBatchOperationMgr(SqlStatement statement) {
    // Each call returns a new manager over this connection.
    return new MemoryBatchManager(this);
  }

  /**
   * What a batch of the statement can be run as: ConnectionWrapper runs INSERT, UPDATE, DELETE and
   * UPSERT ... SELECT of staged memory-table rows, a statement per row.
   */
  public String[] getBatchCapabilities(SqlStatement statement) {
    // A fresh array each call, so callers may change it.
    return new String[] {"BULK_INSERT", "BULK_UPDATE", "BULK_DELETE", "BULK_UPSERT"};
  }

  public DataTypeInfo getTypeInfo() {
    return new DataTypeInfo();
  }

  /** The option as text; null when neither the connection nor ProviderInfo gives it. */
  public String getStringOption(DbOptions option) {
    return getStringOption(option, null);
  }

  public String getOptionValue(DbOptions option) {
    return getStringOption(option);
  }

  public Object getOptionObject(DbOptions option) {
    return getOption(option);
  }

  public Object getDbOption(DbOptions option) {
    return getOption(option);
  }

  public String[] getArrayOption(DbOptions option, String[] defaultValue) {
    return getStringArray(option, defaultValue);
  }

  /** A comma-separated option as its items. */
  public String[] getListOption(DbOptions option, String[] defaultValue) {
    return getStringArray(option, defaultValue);
  }

  /** The columns of each table the statement names (see getTables). */
  public Hashtable<String, TableMetadata2> getTableMetadata(SqlStatement statement) throws Exception {
    return getTables(statement);
  }

  /** The options parameters are bound under (see getParseOptions). */
  public Object getParameterSettings() {
    return getParseOptions();
  }

  /** Statements here write: the connection is never only describing them. */
  public boolean isQueryOnly() {
    return false;
  }

  /** The source takes every kind of statement; the ODBC driver refuses what it cannot run. */
  public boolean supportsFeature(int feature) {
    return true;
  }

  /** The current catalog and schema the application set on the connection (JDBC setCatalog, setSchema). */
  public String getCatalogName() throws SQLException {
    // Only a ConnectionWrapper source reports a catalog. Any other source, or none before
    // setSource, gives null.
    return source instanceof ConnectionWrapper ? ((ConnectionWrapper) source).getCatalog() : null;
  }

  public String getSchemaName() throws SQLException {
    return source instanceof ConnectionWrapper ? ((ConnectionWrapper) source).getSchema() : null;
  }

  /** The connection keeps no table metadata between statements: the source is asked each time. */
  public ConnectionContext2 getCacheManager() {
    return this;
  }

  /**
   * No cache exists whatever create says: always null.
   */
  public MetadataCache getCache(boolean create) {
    return null;
  }

  /** The locale settings of the connection are its own: the JVM's locale. */
  public final ConnectionContext2 localeSettings = this;

  public Locale getLocale() {
    // Read at call time, so a later Locale.setDefault is seen.
    return Locale.getDefault();
  }

  /** Dates staged in batches keep their JDBC text form: no pattern. */
  public Object getValueFormat() {
    return null;
  }

  /** The Verbosity property; 1 when it is not set. */
  public int getLogVerbosity() {
    // A value that is not an integer falls back to 1, as an absent one does.
    return getIntProperty("verbosity", 1);
  }

  public void log(int level, ILogModule module, String message) {
    getLogger().log(level, module, message);
  }

  public void logEvent(int level, ILogModule module, String message) {
    log(level, module, message);
  }

  public void commit() throws Exception {
    // Commit and rollback go through the top of the data-access chain, so they also need setSource
    // to have run.
    getDataAccess().commitTransaction();
  }

  public void rollback() throws Exception {
    getDataAccess().rollbackTransaction();
  }

  private Object lastGeneratedKey;

  /** The key the source reported for the row the connection's last INSERT added (SCOPE_IDENTITY). */
  public Object getLastGeneratedKey() {
    // Null until package code calls setLastGeneratedKey.
    return lastGeneratedKey;
  }

  void setLastGeneratedKey(Object key) {
    lastGeneratedKey = key;
  }
}
