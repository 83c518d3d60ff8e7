package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILogModule;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SpInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A destination database with rules of its own (OracleOciDataAccess): ConnectionContext under the
 * names its subclasses override. It connects to the connection's CacheConnection through the
 * driver entry createDriver gives, then initializes; the writers' steps reach its hooks:
 * createTempTableLike is createTempTable, mergeRows mergeTable, beginTableWrite/endTableWrite
 * preWrite/postWrite, buildMetadata createMetaInfos, getSettings getOptions. Its destinations
 * merge from a temporary table.
 */
public abstract class BaseDataAccess extends ConnectionContext {
  /** The destination's identifier mode, set by its subclass (Oracle: 1). */
  protected int identifierMode;
  /** Cached by getVersion. */
  protected DatabaseVersion databaseVersion;
  /** The destination's printing options: its driver entry's. */
  protected RebuildOptions rebuildOptions;

  /** The JDBC columns getColumns reads, under the names createColumnInfo reads them by. */
  private static final String[][] COLUMN_FIELDS = {{"CatalogName", "TABLE_CAT"}, {"SchemaName", "TABLE_SCHEM"}, {"TableName", "TABLE_NAME"},
      {"ColumnName", "COLUMN_NAME"}, {"DataType", "DATA_TYPE"}, {"DataTypeName", "TYPE_NAME"}, {"Length", "COLUMN_SIZE"},
      {"NumericPrecision", "COLUMN_SIZE"}, {"NumericScale", "DECIMAL_DIGITS"}, {"IsNullable", "IS_NULLABLE"},
      {"IsAutoIncrement", "IS_AUTOINCREMENT"}, {"IsGeneratedColumn", "IS_GENERATEDCOLUMN"}, {"Description", "REMARKS"}, {"Ordinal", "ORDINAL_POSITION"}};

  protected BaseDataAccess(IDataConnection connection) {
    super((ConnectionContext2) connection, null, ((ConnectionContext2) connection).getConnectionProperty("cacheconnection"));
    capabilities.supportsMerge = true;
  }

  /** The destination's driver entry. */
  protected abstract DriverFactory createDriver(String url, String user, HashMap<String, String> settings) throws Exception;

  /** What rewrites a statement before buildSql prints it. */
  protected abstract StatementModifier createSqlModifier();

  /** A column of the table from a row of getColumns (fields as COLUMN_FIELDS names them). */
  protected abstract ColumnInfo createColumnInfo(ResultReader reader, String catalog, String schema, String tableName, List<String> primaryKeys,
      List<String> extendProperties) throws Exception;

  protected abstract SpInfo[] readProcedures(ResultReader reader, String catalog, String schema, String procedure) throws Exception;

  /** The text that calls the procedure with the parameters. */
  protected abstract String buildProcedureCall(String procedureName, QueryParameterCollection parameters);

  /** The reader of the destination's changes (incremental: from its logs, else by polling). */
  public abstract Replicator getReplicator(boolean incremental, boolean replicateTruncates, boolean captureNewTables);

  /** Fails when the destination cannot capture the table's changes. */
  public abstract void checkReplication(SqlTable table) throws SqlException;

  /**
   * Takes the driver entry from createDriver (the connection properties are its settings), then
   * connects and initializes: firstInitialize on the first connect.
   */
  @Override
  public void connect() throws Exception {
    if (jdbc != null)
      return;
    boolean first = driver == null;
    if (first) {
      HashMap<String, String> properties = new HashMap<>();
      for (String name : connection.listConnectionPropertyNames())
        properties.put(name, connection.getConnectionProperty(name));
      driver = createDriver(url, getSetting("user"), properties);
      rebuildOptions = driver.getDialect().getRebuildOptions();
    }
    super.connect();
    initialize(first);
  }

  /** After each connect. */
  protected void initialize(boolean firstInitialize) throws Exception {}

  /** A connection property. */
  protected String getSetting(String name) {
    return connection.getConnectionProperty(name);
  }

  protected void checkConnection() throws Exception {
    connect();
  }

  @Override
  public String getProviderName() throws Exception {
    return getProductName();
  }

  public abstract String getProductName();

  /** The product name the database reports. */
  public String getDatabaseName() throws Exception {
    return super.getProviderName();
  }

  @Override
  public ConnectionSettings getSettings() {
    return getOptions();
  }

  public ConnectionSettings getOptions() {
    return settings;
  }

  public abstract DatabaseVersion getVersion() throws Exception;

  public Locale getLocale() {
    return Locale.getDefault();
  }

  public void log(String message, int level) {
    connection.log(message, level);
  }

  public void log(int level, ILogModule module, String format, Object[] args) {
    connection.getLogger().log(level, module, format, args);
  }

  /** The table's columns by createColumnInfo; those of its primary key are keys. */
  protected ColumnInfo[] listColumns(String catalog, String schema, String table) throws Exception {
    List<String> keys = new ArrayList<>();
    for (PrimaryKeyInfo key : getPrimaryKeys(catalog, schema, table))
      keys.add(key.getColumnName());
    ColumnInfo[] fields = new ColumnInfo[COLUMN_FIELDS.length];
    for (int i = 0; i < fields.length; i++)
      fields[i] = new ColumnInfo(COLUMN_FIELDS[i][0], java.sql.Types.VARCHAR, 0);
    InMemoryResultSet rows = new InMemoryResultSet(fields);
    for (ResultReader r = reader(jdbc.getMetaData().getColumns(catalog, schema, table, null)); r.next(); ) {
      Object[] row = new Object[fields.length];
      for (int i = 0; i < row.length; i++)
        row[i] = r.getString(COLUMN_FIELDS[i][1]);
      rows.addRow(row);
    }
    List<ColumnInfo> columns = new ArrayList<>();
    for (ResultReader r = new ResultReader(rows); r.next(); )
      columns.add(createColumnInfo(r, catalog, schema, table, keys, null));
    return columns.toArray(new ColumnInfo[0]);
  }

  /** Whether columns of the type may be searched, as the type table says ("true"/"false"); defaultValue when it lacks the type. */
  protected String getSearchable(int dataType, String defaultValue) throws Exception {
    for (Object type : getTypeInfos())
      if (((FunctionParameter) type).getSqlType() == dataType)
        return String.valueOf(((FunctionParameter) type).searchable);
    return defaultValue;
  }

  @Override
  public List<MetaInfo> buildMetadata(ResultSet rs, SqlStatement statement) throws Exception {
    return createMetaInfos(rs, statement);
  }

  protected abstract List<MetaInfo> createMetaInfos(ResultSet rs, SqlStatement statement) throws Exception;

  protected SqlTable findColumnTable(SqlStatement statement, int index) {
    return getColumnTable(statement, index);
  }

  /** The java.sql.Types code of a type code the driver reports: the same by default. */
  protected int toSqlType(int type) {
    return type;
  }

  public boolean supportsMerge() {
    return capabilities.supportsMerge;
  }

  /** The options a write into the target takes: as given; no result of its own. */
  public TransferResult adjustWriteOptions(IResultSet source, SqlTable target, TransferOptions options) throws Exception {
    return null;
  }

  @Override
  public void mergeRows(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
    mergeTable(source, target, options.getOptions());
  }

  public abstract void mergeTable(SqlTable source, SqlTable target, TransferOptions options) throws Exception;

  @Override
  public SqlTable createTempTableLike(SqlTable table, SqlTable tempTable, boolean dropExisting, WriteOptions options) throws Exception {
    return createTempTable(table, tempTable, dropExisting, options.getOptions());
  }

  /** A temporary table named like target with the columns of source. */
  public abstract SqlTable createTempTable(SqlTable source, SqlTable target, boolean dropExisting, TransferOptions options) throws Exception;

  @Override
  public void beginTableWrite(SqlTable table) throws Exception {
    preWrite(table);
  }

  @Override
  public void endTableWrite(SqlTable table) throws Exception {
    postWrite(table);
  }

  /** Before a bulk write into the table, and after it. */
  public abstract void preWrite(SqlTable target);

  public abstract void postWrite(SqlTable target);

  /** The table, its name cut to maxLength characters. */
  public SqlTable resolveTable(SqlTable table, int maxLength) {
    return new SqlTable(table.getCatalog(), table.getSchema(), truncateName(table.getName(), maxLength), table.getAlias());
  }

  /** The name's first maxLength characters; null stays null. */
  public String truncateName(String name, int maxLength) {
    return name == null || name.length() <= maxLength ? name : name.substring(0, maxLength);
  }

  /** The table's name as the destination reads it: its parts quoted, joined by dots. */
  protected String qualifiedTableName(SqlTable table) throws Exception {
    return SqlBuilder.createBuilder(driver.getDialect()).buildTable(new SqlTable(table.getCatalog(), table.getSchema(), table.getName()));
  }

  protected String quoteIdentifier(String name) throws Exception {
    return SqlBuilder.createBuilder(driver.getDialect()).buildExpr(new SqlGeneralColumn(name));
  }

  /** Runs a statement and closes what it gives. */
  protected void runQuery(SQLQuery query, QueryParameterCollection parameters, int maxRecords) throws Exception {
    IDataStatement statement = createStatement(query);
    try {
      executeQuery(statement, parameters, maxRecords).close();
    } finally {
      statement.close();
    }
  }

  /** The rows of a query in the destination's own SQL, sent as written. */
  protected ResultReader queryRows(String sql, QueryParameterCollection parameters) throws Exception {
    return new ResultReader(executeQuery(createStatement(new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1)), parameters, 0));
  }

  /** The procedures through readProcedures, over the rows the JDBC driver lists. */
  @Override
  public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
    return readProcedures(reader(jdbc.getMetaData().getProcedures(catalog, schema, procedure)), catalog, schema, procedure);
  }

  /** Where a procedure of the list comes from: its catalog (a package, for some drivers). */
  protected String readProcedureSource(ResultReader reader) throws Exception {
    return reader.getString("PROCEDURE_CAT");
  }

  protected SpInfo createProcedureInfo(ResultReader reader, String source, String schema) throws Exception {
    return new SpInfo(source, reader.getString("PROCEDURE_SCHEM", schema), reader.getString("PROCEDURE_NAME"), reader.getString("REMARKS"));
  }

  /** The value as the destination stores a value of that java.sql.Types code and size: unchanged. */
  public Object convertValue(Object value, int type, int size) throws Exception {
    return value;
  }
}
