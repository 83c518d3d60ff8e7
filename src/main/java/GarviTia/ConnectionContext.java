/*
 * Serves two roles through two constructor families: a JDBC-backed database that must connect
 * before any transaction, metadata or query call, and a query evaluation context bound to an
 * ExecStatement with no JDBC connection of its own. As a database, statements become text through
 * ConnectionWrapper.sqlText or SqlBuilder with the driver's dialect, run as PreparedStatements,
 * and come back wrapped in DbResultSet together with this object. Metadata calls read the
 * DatabaseMetaData results by column name through ResultReader. Merges and, where the database
 * lacks it, ALTER COLUMN are built on copyRows; the feature bits chosen in connect decide which
 * path runs.
 */
package GarviTia;

import cdata.sql.AlterColumnAction;
import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.MetaInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A data access over a JDBC connection: the connection's cache database (CacheDriver,
 * CacheConnection) or another destination. Parsed statements are printed by SqlBuilder with the
 * driver's dialect and bound by parameter name; rows come back as DbResultSet. It is also the
 * context one query is evaluated in.
 */
public class ConnectionContext implements IDataAccess {
  /** The engine connection this database serves. */
  public final ConnectionContext2 connection;
  /** The same connection, as the writers hand it on. */
  public final ConnectionContext2 dataProvider;
  public final Capabilities capabilities = new Capabilities();
  /**
   * Returned by both getSettings and getOptions; the constructor fills its statements.
   */
  protected ConnectionSettings settings = new ConnectionSettings();
  protected DriverFactory driver;
  protected final String url;
  /** The JDBC connection; null until connect. */
  protected Connection jdbc;
  /** supports(): 1 CREATE TABLE, 2 ALTER TABLE, 4 DROP TABLE, 8 DDL inside transactions, 16 ALTER COLUMN. */
  private int features = 7;
  /**
   * The driver's type table, read on the first lookupType and kept for the object's life;
   * disconnect does not clear it.
   */
  private Vector<FunctionParameter> typeTable;

  /** What the destination can do beyond plain SQL. */
  public static class Capabilities {
    public boolean supportsMerge;
  }

  /** The context of a query evaluated in memory, with no database of its own. */
  public ConnectionContext() {
    this(null, null, null);
  }

  public ConnectionContext(ConnectionContext2 connection, DriverFactory driver, String url) {
    this.connection = connection;
    this.dataProvider = connection;
    this.driver = driver;
    this.url = url;
    // The statements the destination takes: a SQL database updates rows in place.
    settings.statements = new String[] {"INSERT", "UPDATE", "DELETE"};
  }

  /** Loads the driver's class and connects to the URL. */
  public void connect() throws Exception {
    // Calling connect again while connected does nothing, so testConnection can call it freely.
    if (jdbc != null)
      return;
    Driver d;
    try {
      // The driver class is instantiated by reflection and asked directly, without DriverManager;
      // a class that can't be found or linked becomes a SqlException that keeps the cause.
      d = (Driver) Class.forName(driver.getDriverClassName()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | LinkageError x) {
      throw new SqlException("Cache", "Unable to load the JDBC driver " + driver.getDriverClassName() + ".", x);
    }
    // By the JDBC Driver contract connect returns null for a URL the driver doesn't handle, which
    // the next check reports; no properties are passed.
    jdbc = d.connect(url, new Properties());
    if (jdbc == null)
      throw new SqlException("Cache", "The JDBC driver " + driver.getDriverClassName() + " does not accept the connection URL.");
    // Bits 8 and 16 are added to the default 7: a non-SQLite database with DDL in transactions
    // ends with 31, so supports(16) holds; on SQLite bit 16 stays clear and ALTER COLUMN is
    // emulated.
    if (jdbc.getMetaData().supportsDataDefinitionAndDataManipulationTransactions())
      features |= 8;
    if (!"SQLite".equalsIgnoreCase(jdbc.getMetaData().getDatabaseProductName()))
      features |= 16;
  }

  /**
   * Closes and forgets the connection; a later connect opens a new one.
   */
  public void disconnect() throws Exception {
    if (jdbc != null)
      jdbc.close();
    jdbc = null;
  }

  public void testConnection() throws Exception {
    connect();
    // A timeout of 0 applies no time limit to the validity check.
    if (!jdbc.isValid(0))
      throw new SqlException("Cache", "The JDBC connection is not valid.");
  }

  public void reset() {}

  /** The bottom of its chain. */
  public IDataAccess getNext() {
    return null;
  }

  /**
   * Like the transaction and isolation methods below, this needs a prior connect, since jdbc is
   * null before it.
   */
  public boolean getAutoCommit() throws Exception {
    return jdbc.getAutoCommit();
  }

  public void setAutoCommit(boolean autoCommit) throws Exception {
    jdbc.setAutoCommit(autoCommit);
  }

  public void beginTransaction() throws Exception {
    // Turning auto-commit off opens the transaction; commit and rollback leave it off.
    jdbc.setAutoCommit(false);
  }

  /** Commits the open transaction; with auto-commit on there is none. */
  public void commitTransaction() throws Exception {
    // JDBC rejects commit while auto-commit is on, so the call is skipped then; rollback does the
    // same.
    if (!jdbc.getAutoCommit())
      jdbc.commit();
  }

  public void rollbackTransaction() throws Exception {
    if (!jdbc.getAutoCommit())
      jdbc.rollback();
  }

  public int getIsolationLevel() throws Exception {
    return jdbc.getTransactionIsolation();
  }

  public void setIsolationLevel(int level) throws Exception {
    jdbc.setTransactionIsolation(level);
  }

  /** A statement of this database; it holds the JDBC statement while it runs. */
  class JdbcStatement implements IDataStatement {
    final SQLQuery query;
    /**
     * Null until executeQuery runs it and again after close; cancelQuery reads it.
     */
    Statement statement;

    JdbcStatement(SQLQuery query) {
      this.query = query;
    }

    public SQLQuery getQuery() {
      return query;
    }

    public boolean getQueryPassThrough() {
      // A query with no parsed tree is taken as pass-through text.
      return query.getStatement() == null;
    }

    public void close() throws Exception {
      if (statement != null)
        statement.close();
      statement = null;
    }
  }

  public IDataStatement createStatement(SQLQuery query) {
    return new JdbcStatement(query);
  }

  /** Prepares the statement's text (see execute) and reads its columns and parameters. */
  public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
    // The text is built with no parameter values and a throwaway order list; try-with-resources
    // closes the statement on return.
    try (PreparedStatement ps = jdbc.prepareStatement(text((JdbcStatement) statement, QueryParameterCollection.Empty, new ArrayList<>()))) {
      ResultSetMetaData rsmd = ps.getMetaData();
      List<ColumnInfo> columns = new ArrayList<>();
      // getMetaData may return null when the driver can't describe the result before it runs; the
      // column list then stays empty.
      for (int i = 1; rsmd != null && i <= rsmd.getColumnCount(); i++)
        columns.add(new ColumnInfo(rsmd.getColumnLabel(i), rsmd.getColumnType(i), rsmd.getPrecision(i)));
      ParameterMetaData pmd = ps.getParameterMetaData();
      QueryParameterCollection params = new QueryParameterCollection();
      for (int i = 1; i <= pmd.getParameterCount(); i++)
        params.add(new QueryParameter("@p" + i, pmd.getParameterType(i), null));
      return new PreparedResult(columns.toArray(new ColumnInfo[0]), params);
    }
  }

  private String text(JdbcStatement s, QueryParameterCollection params, List<QueryParameter> order) {
    return ConnectionWrapper.sqlText(s.query, s.getQueryPassThrough(), this, params, order);
  }

  /**
   * Runs a parsed statement printed by buildSql with its parameters bound by name,
   * or unparsed text with the parameters in collection order; a date (RsbDateTime) is bound as a
   * timestamp. A positive maxRecords limits the rows. The result holds rows or the count of
   * changed rows.
   */
  public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params, int maxRecords) throws Exception {
    JdbcStatement s = (JdbcStatement) statement;
    SqlStatement parsed = s.query.getStatement();
    // ALTER COLUMN goes through the copy-and-rename emulation when bit 16 is clear, and reports 0
    // changed rows.
    if (parsed instanceof SqlAlterTableStatement && ((SqlAlterTableStatement) parsed).getAlterTableAction() instanceof AlterColumnAction && !supports(16)) {
      alterColumns(parsed.getTable(), ((SqlAlterTableStatement) parsed).getAlterTableAction().getColumnDefinitions());
      return new UpdateResult(0);
    }
    List<QueryParameter> order = new ArrayList<>();
    // sqlText fills order with one entry per parameter marker in marker order, and binding below
    // goes by that position; a null collection counts as empty.
    String text = text(s, params == null ? QueryParameterCollection.Empty : params, order);
    // Closes the previous JDBC statement before the new one is held, so cancelQuery always reaches
    // the statement now running.
    s.close();
    PreparedStatement ps = jdbc.prepareStatement(text);
    s.statement = ps;
    // 0 means no row limit in JDBC, and a negative limit is raised to it.
    ps.setMaxRows(Math.max(maxRecords, 0));
    int number = 0;
    for (QueryParameter p : order) {
      number++;
      // A missing entry or a null value is bound as SQL NULL, typed by the parameter when there is
      // one.
      if (p == null || p.getOriginalValue() == null)
        ps.setNull(number, p == null ? Types.NULL : p.getDataType());
      else if (p.getOriginalValue() instanceof RsbDateTime)
        ps.setTimestamp(number, new java.sql.Timestamp(((RsbDateTime) p.getOriginalValue()).toDate().getTime()));
      else
        ps.setObject(number, p.getOriginalValue());
    }
    // The update count is read only when there is no result set; -1 marks a row result.
    boolean rows = ps.execute();
    return new DbResultSet(ps, rows ? ps.getResultSet() : null, s.query.getStatement(), rows ? -1 : ps.getUpdateCount(), this);
  }

  /**
   * ALTER COLUMN where the database has none: the rows are copied into a new table whose columns
   * take the new definitions (keeping key and nullability), which then takes the table's place.
   */
  private void alterColumns(SqlTable table, SqlCollection<SqlColumnDefinition> altered) throws Exception {
    SqlCollection<SqlColumnDefinition> definitions = new SqlCollection<>();
    // Column order and names come from the live table; an altered definition replaces the matching
    // one (names compared ignoring case) but takes the old key and nullability, and altered names
    // the table lacks are dropped.
    for (ColumnInfo c : getColumns(table.getCatalog(), table.getSchema(), table.getName(), null)) {
      SqlColumnDefinition d = ColumnDefinitionFactory.create(c);
      for (SqlColumnDefinition a : altered)
        if (a.ColumnName.equalsIgnoreCase(d.ColumnName)) {
          a.IsKey = d.IsKey;
          a.IsNullable = d.IsNullable;
          d = a;
        }
      definitions.add(d);
    }
    SqlTable copy = new SqlTable(table.getCatalog(), table.getSchema(), table.getName() + "_cdata_alter");
    SqlCreateTableStatement create = new SqlCreateTableStatement(null);
    create.setTable(copy);
    create.setColumnDefinition(definitions);
    TableBuilder.execute(this, create);
    // No keys, so every row is inserted; the original is dropped only after the copy is filled,
    // and then the copy is renamed into its place.
    copyRows(table, copy, new ArrayList<>());
    TableBuilder.dropTable(this, table);
    TableBuilder.renameTable(this, copy, table);
  }

  public void cancelQuery(IDataStatement statement) throws Exception {
    // Nothing to cancel when the statement hasn't run or was closed.
    Statement running = ((JdbcStatement) statement).statement;
    if (running != null)
      running.cancel();
  }

  /** Reads a catalog result of the JDBC metadata by column name. */
  static ResultReader reader(ResultSet rs) throws Exception {
    return new ResultReader(new DbResultSet(null, rs, -1, null));
  }

  public CatalogInfo[] getCatalogs() throws Exception {
    List<CatalogInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getCatalogs()); r.next(); )
      list.add(new CatalogInfo(r.getString("TABLE_CAT")));
    return list.toArray(new CatalogInfo[0]);
  }

  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    List<SchemaInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getSchemas(catalog, null)); r.next(); )
      list.add(new SchemaInfo(r.getString("TABLE_CATALOG"), r.getString("TABLE_SCHEM")));
    return list.toArray(new SchemaInfo[0]);
  }

  /** Null names and types match all; the others are JDBC patterns. */
  public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
    List<TableInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getTables(catalog, schema, table, types)); r.next(); )
      list.add(new TableInfo(r.getString("TABLE_CAT"), r.getString("TABLE_SCHEM"), r.getString("TABLE_NAME"), r.getString("TABLE_TYPE"), r.getString("REMARKS")));
    return list.toArray(new TableInfo[0]);
  }

  /**
   * The driver's type name is the SystemDataType extra info; the columns of the table's primary
   * key are keys.
   */
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
    List<String> keys = new ArrayList<>();
    // With a null table name the primary keys aren't read, so no column is marked as a key.
    for (PrimaryKeyInfo key : table == null ? new PrimaryKeyInfo[0] : getPrimaryKeys(catalog, schema, table))
      keys.add(key.getColumnName());
    List<ColumnInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getColumns(catalog, schema, table, column)); r.next(); ) {
      String name = r.getString("COLUMN_NAME");
      // COLUMN_SIZE fills both size arguments; NULLABLE counts as nullable unless it is 0, so
      // unknown counts as nullable; only "YES" marks autoincrement, and an empty (unknown) value
      // does not.
      list.add(new ColumnInfo(r.getInt("ORDINAL_POSITION"), r.getString("TABLE_CAT"), r.getString("TABLE_SCHEM"), r.getString("TABLE_NAME"), name,
          r.getInt("DATA_TYPE"), r.getInt("COLUMN_SIZE"), r.getInt("COLUMN_SIZE"), r.getInt("DECIMAL_DIGITS"), false, false, false,
          r.getInt("NULLABLE") != 0, false, keys.contains(name), "YES".equals(r.getString("IS_AUTOINCREMENT")), r.getString("REMARKS"), null,
          List.of("SystemDataType", r.getString("TYPE_NAME", ""))));
    }
    return list.toArray(new ColumnInfo[0]);
  }

  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    List<PrimaryKeyInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getPrimaryKeys(catalog, schema, table)); r.next(); )
      list.add(new PrimaryKeyInfo(r.getString("TABLE_CAT"), r.getString("TABLE_SCHEM"), r.getString("TABLE_NAME"), r.getString("COLUMN_NAME"),
          r.getInt("KEY_SEQ"), r.getString("PK_NAME")));
    return list.toArray(new PrimaryKeyInfo[0]);
  }

  /** Direction 0: the keys of the table that refer to others; any other: the keys referring to it. */
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
    DatabaseMetaData meta = jdbc.getMetaData();
    List<ForeignKeyInfo> list = new ArrayList<>();
    for (ResultReader r = reader(direction == 0 ? meta.getImportedKeys(catalog, schema, table) : meta.getExportedKeys(catalog, schema, table)); r.next(); )
      list.add(new ForeignKeyInfo(r.getString("PKTABLE_CAT"), r.getString("PKTABLE_SCHEM"), r.getString("PKTABLE_NAME"), r.getString("PKCOLUMN_NAME"),
          r.getString("FKTABLE_CAT"), r.getString("FKTABLE_SCHEM"), r.getString("FKTABLE_NAME"), r.getString("FKCOLUMN_NAME"), r.getInt("KEY_SEQ"),
          r.getInt("UPDATE_RULE"), r.getInt("DELETE_RULE"), r.getString("FK_NAME"), r.getString("PK_NAME")));
    return list.toArray(new ForeignKeyInfo[0]);
  }

  /** One entry per index column; the table statistics row is left out. */
  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
    List<IndexInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getIndexInfo(catalog, schema, table, false, false)); r.next(); )
      if (r.getInt("TYPE") != DatabaseMetaData.tableIndexStatistic)
        list.add(new IndexInfo(r.getString("TABLE_CAT"), r.getString("TABLE_SCHEM"), r.getString("TABLE_NAME"), r.getString("INDEX_NAME"),
            r.getString("COLUMN_NAME"), r.getBoolean("NON_UNIQUE"), r.getInt("ORDINAL_POSITION"), "D".equals(r.getString("ASC_OR_DESC"))));
    return list.toArray(new IndexInfo[0]);
  }

  public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
    List<SpInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getProcedures(catalog, schema, procedure)); r.next(); )
      list.add(new SpInfo(r.getString("PROCEDURE_CAT"), r.getString("PROCEDURE_SCHEM"), r.getString("PROCEDURE_NAME"), r.getString("REMARKS")));
    return list.toArray(new SpInfo[0]);
  }

  public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
    List<SpParameterInfo> list = new ArrayList<>();
    for (ResultReader r = reader(jdbc.getMetaData().getProcedureColumns(catalog, schema, procedure, null)); r.next(); )
      list.add(new SpParameterInfo(r.getString("PROCEDURE_CAT"), r.getString("PROCEDURE_SCHEM"), r.getString("PROCEDURE_NAME"), r.getString("COLUMN_NAME"),
          r.getInt("COLUMN_TYPE"), r.getInt("DATA_TYPE"), r.getInt("PRECISION"), r.getInt("SCALE"), r.getInt("ORDINAL_POSITION"), r.getInt("NULLABLE") != 0));
    return list.toArray(new SpParameterInfo[0]);
  }

  /**
   * The result's columns; a column of the statement's own table takes that table's name and
   * alias, the others the table the driver reports.
   */
  public List<MetaInfo> buildMetadata(ResultSet rs, SqlStatement statement) throws Exception {
    ResultSetMetaData meta = rs.getMetaData();
    int count = meta.getColumnCount();
    List<MetaInfo> list = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      int n = i + 1;
      // Table names come from the statement only when its column count equals the result's, so
      // positions line up: two parsed columns over a two-column result take the statement's table
      // for each plain column, while any mismatch falls back to the driver's names for every
      // column.
      SqlTable table = statement != null && statement.getColumns() != null && statement.getColumns().size() == count ? getColumnTable(statement, i) : null;
      String tableName = table != null ? table.getName() : meta.getTableName(n) == null ? "" : meta.getTableName(n);
      String label = meta.getColumnLabel(n);
      // i is the 0-based index MetaInfo keeps, n the 1-based JDBC column; the label serves as both
      // name and alias.
      list.add(new MetaInfo(i, meta.getCatalogName(n), meta.getSchemaName(n), tableName, table != null ? table.getValidName() : tableName, label, label,
          meta.getColumnType(n), 0, meta.getColumnDisplaySize(n), meta.getPrecision(n), meta.getScale(n), false, false, false, meta.isNullable(n) != 0,
          meta.isReadOnly(n), false, meta.isAutoIncrement(n), null, null, List.of("SystemDataType", meta.getColumnTypeName(n))));
    }
    return list;
  }

  /** The table of the statement's column, when it is a plain column of the statement's table. */
  public static SqlTable getColumnTable(SqlStatement statement, int index) {
    SqlColumn column = statement.getColumns().get(index);
    SqlTable table = statement.getTable();
    String owner = column.getTableName();
    // A computed column or a statement without a table gives null; an unqualified column belongs
    // to the statement's table, a qualified one only when its qualifier equals the table's valid
    // name, ignoring case.
    if (column.getExpr() != null || table == null)
      return null;
    return owner == null || owner.equalsIgnoreCase(table.getValidName()) ? table : null;
  }

  /**
   * The value of a column (0-based) read for the requested type: large objects whole, a timestamp
   * the driver keeps as a number (SQLite: milliseconds) by its getter, the rest as the driver
   * gives them (DbResultSet converts).
   */
  public Object getValue(ResultSet rs, int column, int type) throws Exception {
    switch (type) {
      case Types.CLOB: case Types.NCLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
        // Large text and binary are read as a String or bytes, so the whole value is loaded rather
        // than a LOB handle being returned.
        return rs.getString(column + 1);
      case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
        return rs.getBytes(column + 1);
      case Types.TIMESTAMP:
        Object value = rs.getObject(column + 1);
        // A numeric value goes through getTimestamp so the driver turns it into a Timestamp; any
        // other value passes unchanged.
        return value instanceof Number ? rs.getTimestamp(column + 1) : value;
      default:
        return rs.getObject(column + 1);
    }
  }

  /** Logs to the engine connection's log; the arguments fill {0}, {1} ... */
  public void log(int level, String format, Object[] args) {
    // Needs the engine connection; the no-argument context has none.
    connection.getLogger().log(level, Messages2.CACHE.getModule(getLogContext()), format, args);
  }

  /** Serialises the writers of this database. */
  public Object getLock() {
    // Writers synchronize on the instance itself, so each database object has its own lock.
    return this;
  }

  public String getConnectionId() {
    // Derived from the identity hash, so it stays the same for the object's life without any
    // stored state.
    return Integer.toHexString(System.identityHashCode(this));
  }

  /** What the log lines of this database name. */
  public Object getLogContext() {
    return getConnectionId();
  }

  public ConnectionSettings getSettings() {
    return settings;
  }

  /** Feature bits, see the field. */
  public boolean supports(int feature) {
    // All requested bits must be set: with the default 7, supports(3) holds but supports(24) does
    // not.
    return (features & feature) == feature;
  }

  public String getProviderName() throws Exception {
    return jdbc.getMetaData().getDatabaseProductName();
  }

  /** The name of a java.sql.Types code that the type table is looked up with ("DATETIME": local date-time). */
  public static String getTypeName(int type) {
    return JdbcTypeNames.getTypeName(type);
  }

  /**
   * The destination's type table: one entry per type the driver reports (getTypeInfo). name is
   * the type, category the name of its java.sql.Types code, precision the code, scale the largest
   * size; a size of 0 means unbounded.
   */
  protected Vector getTypeInfos() throws Exception {
    Vector<FunctionParameter> types = new Vector<>();
    for (ResultReader r = reader(jdbc.getMetaData().getTypeInfo()); r.next(); ) {
      FunctionParameter p = new FunctionParameter();
      p.name = r.getString("TYPE_NAME");
      // precision and typeCode both hold DATA_TYPE; the driver's PRECISION column goes to scale as
      // the largest size, and a value of 0 or less marks the type unbounded.
      p.precision = p.typeCode = r.getInt("DATA_TYPE");
      p.category = getTypeName(p.typeCode);
      p.scale = r.getInt("PRECISION");
      p.unboundedSize = p.unboundedPrecision = p.scale <= 0;
      types.add(p);
    }
    return types;
  }

  /**
   * The destination type for a type name and size: the first entry of that category whose size
   * fits, else its largest. A type the table lacks is taken by its own name, with no bound;
   * DATETIME is a TIMESTAMP that holds local date-times (type code 132183).
   */
  public FunctionParameter lookupType(String typeName, int size, int precision, int scale) throws Exception {
    if (typeTable == null)
      typeTable = getTypeInfos();
    // A negative size stands for no limit, so only an unbounded entry fits it.
    int wanted = size < 0 ? Integer.MAX_VALUE : size;
    FunctionParameter found = null;
    for (FunctionParameter p : typeTable) {
      if (!typeName.equalsIgnoreCase(p.category))
        continue;
      found = p;
      // found moves on each match, so when none fits, the category's last entry wins: VARCHAR
      // entries of 255 and 65535 give the second for size 1000, and also for 100000 as the last
      // one.
      if (p.unboundedSize || wanted <= p.scale)
        break;
    }
    if (found != null) {
      // The cached entry itself is returned, with typeName copied from name.
      found.typeName = found.name;
      return found;
    }
    FunctionParameter p = new FunctionParameter();
    boolean local = "DATETIME".equalsIgnoreCase(typeName);
    p.name = p.typeName = p.category = typeName;
    // The fallback keeps the requested name; DATETIME gets the TIMESTAMP code as precision and its
    // own type code, other names the code JdbcTypeNames gives.
    p.precision = local ? Types.TIMESTAMP : JdbcTypeNames.getTypeCode(typeName);
    p.typeCode = local ? 132183 : p.precision;
    p.scale = Integer.MAX_VALUE;
    p.unboundedSize = p.unboundedPrecision = true;
    return p;
  }

  /**
   * {type name, size or "MAX", scale or ""}: text types give their size ("MAX" when unbounded),
   * decimal types their precision and scale, the others neither.
   */
  public static String[] formatTypeInfo(FunctionParameter type, int size, int precision, int scale) {
    switch (type.getSqlType()) {
      case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.BINARY: case Types.VARBINARY:
        // The size becomes "MAX" when the type is unbounded, the size is negative or it exceeds
        // the type's largest; a VARCHAR of largest 255 gives "100" for 100 and "MAX" for 300.
        return new String[] {type.typeName, type.unboundedSize || size < 0 || size > type.scale ? "MAX" : String.valueOf(size), ""};
      case Types.DECIMAL: case Types.NUMERIC:
        return new String[] {type.typeName, String.valueOf(precision), String.valueOf(scale)};
      default:
        return new String[] {type.typeName, "", ""};
    }
  }

  /**
   * For each source column, the index of the destination column of its alias, else of its name,
   * or -1.
   */
  public Integer[] mapColumnIndexes(ColumnInfo[] source, ColumnInfo[] destination, WriteOptions options) {
    Integer[] mapping = new Integer[source.length];
    for (int i = 0; i < source.length; i++) {
      int at = TableBuilder.indexOf(destination, source[i].getColumnAlias(), options.nameMatchMode);
      // The alias wins when both match; -1 marks a source column with no destination.
      mapping[i] = at != -1 ? at : TableBuilder.indexOf(destination, source[i].getColumnName(), options.nameMatchMode);
    }
    return mapping;
  }

  /** Tables are named as given. */
  public SqlTable resolveTable(SqlTable table, boolean create) {
    return table;
  }

  /** A generic JDBC destination has no bulk load of its own: rows go in batches. */
  public BulkCopy createBulkCopy(WriteOptions options) {
    return null;
  }

  public void beginTableLoad(SqlTable table) throws Exception {
    beginTableWrite(table);
  }

  public void endTableLoad(SqlTable table) throws Exception {
    endTableWrite(table);
  }

  /** Before rows are written to the table; nothing to prepare here. */
  public void beginTableWrite(SqlTable table) throws Exception {}

  public void endTableWrite(SqlTable table) throws Exception {}

  /** Table options a CREATE TABLE of this destination adds: none. */
  public String getTableOptions(boolean temporary) {
    return "";
  }

  /** Creates the temporary table with the columns of the table, dropping one left over. */
  public SqlTable createTempTableLike(SqlTable table, SqlTable tempTable, boolean dropExisting, WriteOptions options) throws Exception {
    // A leftover table is dropped only when asked; the columns are read from the live source table
    // and created with the temporary-table options.
    if (dropExisting && TableBuilder.tableExists(this, tempTable))
      TableBuilder.dropTable(this, tempTable);
    TableBuilder.createTable(this, tempTable, getColumns(table.getCatalog(), table.getSchema(), table.getName(), null), getTableOptions(true), null, options);
    return tempTable;
  }

  public String toSql(SqlStatement statement) throws Exception {
    return buildSql(statement);
  }

  /** The statement as this destination reads it. */
  public String buildSql(SqlStatement statement) throws Exception {
    // A new builder for the driver's dialect on each call.
    return SqlBuilder.createBuilder(driver.getDialect()).build(statement);
  }

  public void upsertRows(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
    mergeRows(source, target, options);
  }

  /**
   * Writes the rows of source into target: rows whose key is in target are updated, the others
   * inserted. The key is target's primary key, else the options' keyColumns; without one all
   * rows are inserted.
   */
  public void mergeRows(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
    List<String> keys = new ArrayList<>();
    // The key columns are the target columns that TableBuilder.isIncluded accepts with the
    // options; an empty list makes copyRows insert only.
    for (ColumnInfo c : getColumns(target.getCatalog(), target.getSchema(), target.getName(), null))
      if (TableBuilder.isIncluded(c, options))
        keys.add(c.getColumnName());
    copyRows(source, target, keys);
  }

  /**
   * INSERT INTO target (the columns of source) SELECT them FROM source; with keys, the rows whose
   * key target has update it instead. Standard SQL (UPDATE with subqueries), for any database.
   */
  void copyRows(SqlTable source, SqlTable target, List<String> keys) throws Exception {
    SqlBuilder b = SqlBuilder.createBuilder(driver.getDialect());
    String src = b.buildTable(source), dst = b.buildTable(target);
    List<String> names = new ArrayList<>(), match = new ArrayList<>(), set = new ArrayList<>();
    for (ColumnInfo c : getColumns(source.getCatalog(), source.getSchema(), source.getName(), null))
      names.add(quote(b, c.getColumnName()));
    for (String k : keys)
      match.add("s." + quote(b, k) + " = " + dst + "." + quote(b, k));
    String list = String.join(", ", names), where = " FROM " + src + " s WHERE " + String.join(" AND ", match);
    try (Statement s = jdbc.createStatement()) {
      // The UPDATE runs before the INSERT, so it changes only rows already in target; each column
      // is set from the matching source row by a correlated subquery, and EXISTS limits it to rows
      // that have a match.
      if (!keys.isEmpty()) {
        for (String n : names)
          set.add(n + " = (SELECT s." + n + where + ")");
        s.executeUpdate("UPDATE " + dst + " SET " + String.join(", ", set) + " WHERE EXISTS (SELECT 1" + where + ")");
      }
      // Copies every source column by name; with keys, source rows whose key target already has
      // are skipped, which now covers the rows just updated.
      s.executeUpdate("INSERT INTO " + dst + " (" + list + ") SELECT " + list + " FROM " + src + " s"
          + (keys.isEmpty() ? "" : " WHERE NOT EXISTS (SELECT 1 FROM " + dst + " WHERE " + String.join(" AND ", match) + ")"));
    }
  }

  private static String quote(SqlBuilder b, String name) throws Exception {
    // Printing a bare column through the dialect's builder quotes the name the way that dialect
    // does.
    return b.buildExpr(new SqlGeneralColumn(name));
  }

  /**
   * Whether row values may be looked up by hash: they hash by value, text ignoring case, as they
   * compare.
   */
  public boolean supportsHashing() {
    return true;
  }

  // ---------------------------------------------------------------- the query context

  private ExecStatement statement;
  private SliceManager sliceManager;
  /**
   * Column lists per source table for classify, keyed by the lowercased full name so case variants
   * share one entry.
   */
  private final Hashtable<String, ColumnInfo[]> tableColumns = new Hashtable<>();

  /** The context of a query the engine evaluates over the connection's sources. */
  public ConnectionContext(ConnectionContext2 connection, ExecStatement statement) {
    this(connection, null, null);
    // No driver or URL: this context runs no SQL of its own.
    this.statement = statement;
  }

  /** The statement evaluated in this context; null for a database. */
  public ExecStatement getStatement() {
    return statement;
  }

  /** The parameters the statement takes from an outer query; null when it takes none. */
  public ParamSource getParamSource() {
    return statement == null ? null : statement.getParamSource();
  }

  /** The parameters the SELECTs pushed for the statement's tables run with: the statement's own. */
  public ParamSource getExecOptions() {
    return getParamSource();
  }

  public SliceManager getSliceManager() {
    // Created on first use and kept for the context's life.
    if (sliceManager == null)
      sliceManager = new SliceManager();
    return sliceManager;
  }

  /** The settings the engine reads for the query's columns. */
  public ConnectionSettings getOptions() {
    return settings;
  }

  /** Tells the columns of a FROM table from its pseudo-columns. */
  public interface ColumnClassifier {
    ColumnFlag classify(SqlExpression column) throws Exception;
  }

  public ColumnClassifier getColumnClassifier() {
    return this::classify;
  }

  /**
   * PSEUDO for a column of a table of the statement whose metadata says IsPseudoColumn "true";
   * each table's columns are asked for once.
   */
  private ColumnFlag classify(SqlExpression expression) throws Exception {
    // Anything but a qualified column, or a context without a connection or a statement, is
    // regular.
    if (!(expression instanceof SqlColumn) || ((SqlColumn) expression).getTable() == null || connection == null || statement == null)
      return ColumnFlag.REGULAR;
    SqlColumn column = (SqlColumn) expression;
    // The qualifier is resolved through the statement, so an alias leads to its table; a table
    // that isn't a source table is regular.
    SqlTable table = statement.getQuery().getStatement().getResolvedTable(column.getTable().getValidName());
    if (table == null || !table.isSourceTable())
      return ColumnFlag.REGULAR;
    String key = table.getFullName().toLowerCase();
    ColumnInfo[] columns = tableColumns.get(key);
    if (columns == null) {
      columns = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
      tableColumns.put(key, columns);
    }
    for (ColumnInfo c : columns)
      if (c.getColumnName().equalsIgnoreCase(column.getColumnName()))
        return "true".equalsIgnoreCase(c.getExtraInfo("IsPseudoColumn")) ? ColumnFlag.PSEUDO : ColumnFlag.REGULAR;
    return ColumnFlag.REGULAR;
  }

  /** Writes values as text: in the JDBC literal form, else in the form the user reads. */
  public TypeConverter getFormatter(boolean jdbc) {
    // Without an engine connection the default converter is used for either form.
    if (connection == null)
      return TypeConverter.DEFAULT;
    return jdbc ? connection.getJdbcConverter() : connection.getUserConverter();
  }
}
