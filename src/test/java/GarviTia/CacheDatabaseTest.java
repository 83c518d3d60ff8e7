/*
 * Exercises the cache database that a connection reaches through its CacheDriver and
 * CacheConnection properties, here SQLite over JDBC in a per-test temporary file. Most tests build
 * a bare connection context from info() and take its data access with getDataAccess(false); one
 * goes through a full driver connection. run sends parsed SQL with values bound in order. The
 * tests cover bulk rows into #CACHE tables, the TableBuilder and TableCreator DDL helpers,
 * rollback, type lookup and widening, value conversion under IgnoreTypeErrors, and how
 * DriverFactory picks a class for a driver name.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connection's cache database: SQLite over JDBC (CacheDriver, CacheConnection). */
class CacheDatabaseTest {
  /**
   * A new folder for each test, so every test starts with its own empty cache.db.
   */
  @TempDir
  Path dir;

  /**
   * Builds a new Properties on each call; the last test shows what happens when the driver is
   * wrong or CacheConnection is removed.
   */
  private Properties info() {
    Properties info = new Properties();
    info.setProperty("CacheDriver", "org.sqlite.JDBC");
    info.setProperty("CacheConnection", "jdbc:sqlite:" + dir.resolve("cache.db"));
    return info;
  }

  private ConnectionContext2 context() {
    return ConnectionContext2.create("jdbc:jdbcodbc:DSN=none", info());
  }

  private static IResultSet run(ConnectionContext cache, String sql, Object... values) throws Exception {
    QueryParameterCollection params = new QueryParameterCollection();
    for (int i = 0; i < values.length; i++)
      params.add(new QueryParameter("@p" + (i + 1), values[i]));
    return cache.executeQuery(new SQLQuery(SqlParser.Parse(sql), 1), params, 0);
  }

  /**
   * Lists the column names with * after a key column, e.g. "id* name" for key id followed by name.
   */
  private static String names(ColumnInfo[] columns) {
    StringBuilder sb = new StringBuilder();
    for (ColumnInfo c : columns)
      sb.append(c.getColumnName()).append(c.getIsKey() ? "* " : " ");
    return sb.toString().trim();
  }

  /** From the start: #CACHE bulk rows reach the SQLite file, and closing the connection closes it. */
  @Test
  void connectionReachesItsCacheDatabase() throws Exception {
    ConnectionContext cache;
    try (OdbcTestDb db = new OdbcTestDb(); Connection conn = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString(), info())) {
      ConnectionContext2 context = ((ConnectionWrapper) conn).context;
      BulkRows rows = context.getBulkRows();
      // Creating Orders#CACHE and inserting one entry of text values yields a cache table named
      // Orders, without the suffix, typed VARCHAR for Name.
      rows.createTable("Orders#CACHE", new ColumnInfo[] { new ColumnInfo("Id", Types.INTEGER, 10), new ColumnInfo("Name", Types.VARCHAR, 20) });
      MimeEntry row = new MimeEntry();
      row.set("Id", "1");
      row.set("Name", "a");
      rows.insertRows("Orders#CACHE", row);
      cache = (ConnectionContext) context.getDataAccess(false);
      assertEquals("Id Name", names(cache.getColumns(null, null, "Orders", null)));
      assertEquals("VARCHAR", cache.getColumns(null, null, "Orders", "Name")[0].getExtraInfo("SystemDataType"));
      // The stored Id "1" matches the bound integer 1.
      IResultSet read = run(cache, "SELECT Name FROM Orders WHERE Id = ?", 1);
      assertTrue(read.next());
      assertEquals("a", read.getValue(0, Types.VARCHAR));
      assertEquals("Orders", read.getMetadata()[0].getTableName());
      read.close();
    }
    // cache outlives the try block, so its jdbc field can be checked after the connection closes;
    // null shows the cache connection was closed with it.
    assertNull(cache.jdbc);
  }

  @Test
  void createAddColumnRenameAndDrop() throws Exception {
    ConnectionContext cache = (ConnectionContext) context().getDataAccess(false);
    SqlTable t = new SqlTable("t");
    // The full constructor sets a flag that marks id as a key, which names later shows as id*.
    ColumnInfo id = new ColumnInfo(1, null, null, "t", "id", Types.INTEGER, 10, 10, 0, false, false, false, false, false, true, false, null, null, null);
    TableBuilder.createTable(cache, t, new ColumnInfo[] { id, new ColumnInfo("name", Types.VARCHAR, 20) }, "", null, new WriteOptions());
    assertTrue(TableBuilder.tableExists(cache, t));
    assertEquals("id* name", names(cache.getColumns(null, null, "t", null)));

    // Asks for NAME and amount against the existing id and name. NAME matches name despite the
    // case, so only amount is added, and after the renames the columns read id* title amount.
    new TableCreator(cache).ensureSchema(t, new ColumnInfo[] { new ColumnInfo("NAME", Types.VARCHAR, 20), new ColumnInfo("amount", Types.DECIMAL, 10) },
        cache.getColumns(null, null, "t", null), new WriteOptions());
    run(cache, "ALTER TABLE t RENAME COLUMN name TO title").close();
    SqlTable u = new SqlTable("u");
    TableBuilder.renameTable(cache, t, u);
    assertFalse(TableBuilder.tableExists(cache, t));
    assertEquals("id* title amount", names(cache.getColumns(null, null, "u", null)));

    TableBuilder.dropTable(cache, u);
    assertEquals(0, cache.getTables(null, null, "u", null).length);
  }

  /** A write rolled back leaves the table's rows as they were. */
  @Test
  void rolledBackWriteKeepsTheRows() throws Exception {
    ConnectionContext cache = (ConnectionContext) context().getDataAccess(false);
    run(cache, "CREATE TABLE target (k INTEGER PRIMARY KEY, v VARCHAR(10))").close();
    run(cache, "INSERT INTO target (k, v) VALUES (1, 'old'), (2, 'keep')").close();
    // The truncate runs inside an explicit transaction and is rolled back. restoreAutoCommit then
    // returns the connection to its earlier mode before the count.
    TableBuilder.beginTransaction(cache, true, true, null);
    TableBuilder.truncateTable(cache, new SqlTable("target"));
    TableBuilder.rollbackTransaction(cache, true, true, null);
    TableBuilder.restoreAutoCommit(cache, true);
    IResultSet left = run(cache, "SELECT COUNT(*) FROM target");
    assertTrue(left.next());
    // Both rows are still there, so the rollback undid the truncate.
    assertEquals(2, ((Number) left.getValue(0)).intValue());
  }

  @Test
  void typeLookupAndWidening() throws Exception {
    ConnectionContext cache = (ConnectionContext) context().getDataAccess(false);
    // VARCHAR(100) maps to SQLite's TEXT, which has no size limit, so formatTypeInfo writes MAX as
    // the size and an empty scale.
    FunctionParameter text = cache.lookupType("VARCHAR", 100, 0, 0);
    assertEquals("TEXT", text.typeName);
    assertTrue(text.unboundedSize);
    assertArrayEquals(new String[] { "TEXT", "MAX", "" }, ConnectionContext.formatTypeInfo(text, 100, 0, 0));
    FunctionParameter local = cache.lookupType("DATETIME", 0, 0, 0);
    assertEquals(Types.TIMESTAMP, local.getSqlType());
    assertEquals(132183, local.typeCode);
    assertArrayEquals(new String[] { "DECIMAL", "10", "2" }, ConnectionContext.formatTypeInfo(cache.lookupType("DECIMAL", 10, 10, 2), 10, 10, 2));

    // A context whose type list offers VARCHAR2 up to 4000 and CLOB up to 2147483647. Each entry
    // holds its size in the field named scale and the SQL type in the field named precision.
    ConnectionContext bounded = new ConnectionContext(null, DriverFactory.create("x"), null) {
      @Override
      protected Vector getTypeInfos() {
        Vector<FunctionParameter> types = new Vector<>();
        for (String[] t : new String[][] { { "VARCHAR2", "4000" }, { "CLOB", "2147483647" } }) {
          FunctionParameter p = new FunctionParameter();
          p.name = t[0];
          p.precision = Types.VARCHAR;
          p.category = "VARCHAR";
          p.scale = Integer.parseInt(t[1]);
          types.add(p);
        }
        return types;
      }
    };
    // 4000 fits VARCHAR2; 4001 does not, and neither does a size of -1, so both fall to CLOB.
    assertEquals("VARCHAR2", bounded.lookupType("VARCHAR", 4000, 0, 0).typeName);
    assertEquals("CLOB", bounded.lookupType("VARCHAR", 4001, 0, 0).typeName);
    assertEquals("CLOB", bounded.lookupType("VARCHAR", -1, 0, 0).typeName);

    // Each call widens one step: INTEGER to BIGINT, BIGINT to DECIMAL, and VARCHAR stays VARCHAR.
    assertEquals(Types.BIGINT, TableBuilder.widenType(Types.INTEGER));
    assertEquals(Types.DECIMAL, TableBuilder.widenType(Types.BIGINT));
    assertEquals(Types.VARCHAR, TableBuilder.widenType(Types.VARCHAR));
  }

  @Test
  void resultConversionsAndIgnoredTypeErrors() throws Exception {
    ConnectionContext2 context = context();
    ConnectionContext cache = (ConnectionContext) context.getDataAccess(false);
    run(cache, "CREATE TABLE v (n INTEGER, d DATE, a DECIMAL(10,2), g BLOB)").close();
    UUID id = UUID.randomUUID();
    byte[] raw = new byte[16];
    // The UUID's 16 bytes, high half first, are stored as a BLOB, so the read below can rebuild
    // the same UUID.
    java.nio.ByteBuffer.wrap(raw).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
    // SQLite stores any value in any column, so row 1 puts text in the INTEGER column n and row 2
    // puts text in the DATE column d.
    run(cache, "INSERT INTO v (n, d, a, g) VALUES ('abc', '2024-02-03', 1.5, ?)", raw).close();
    run(cache, "INSERT INTO v (n, d, a, g) VALUES (7, 'xyz', 2, NULL)").close();
    IResultSet rs = run(cache, "SELECT n, d, a, g FROM v");
    assertTrue(rs.next());
    assertEquals(Date.valueOf("2024-02-03"), rs.getValue(1, Types.DATE));
    assertEquals(new BigDecimal("1.50"), rs.getValue(2, Types.DECIMAL));
    assertEquals(id, rs.getValue(3, JdbcTypeNames.UUID));
    // Reading 'abc' as an INTEGER throws while the other columns convert.
    assertThrows(SqlException.class, () -> rs.getValue(0, Types.INTEGER));

    // Set after the data access was taken, and still applied to it. Now the bad integer reads as
    // null, but the bad date in row 2 still throws because only integer is named.
    context.setConnectionProperty("IgnoreTypeErrors", "integer");
    IResultSet ignoring = run(cache, "SELECT n, d FROM v");
    assertTrue(ignoring.next());
    assertNull(ignoring.getValue(0, Types.INTEGER));
    assertTrue(ignoring.next());
    assertEquals(7, ignoring.getValue(0, Types.INTEGER));
    assertThrows(SqlException.class, () -> ignoring.getValue(1, Types.DATE));
  }

  @Test
  void driverFactoryPicksTheEntryOfTheDriverClass() throws Exception {
    // An unlisted class name gets the generic BaseJdbcDriver, which keeps the name it was given.
    DriverFactory generic = DriverFactory.create("org.example.Driver");
    assertSame(BaseJdbcDriver.class, generic.getClass());
    assertEquals("org.example.Driver", generic.getDriverClassName());
    DriverFactory redshift = DriverFactory.create(RedshiftJdbcDriver.DRIVER_CLASS);
    assertTrue(redshift instanceof RedshiftJdbcDriver);
    // create returns a new instance on each call.
    assertNotSame(redshift, DriverFactory.create(RedshiftJdbcDriver.DRIVER_CLASS));
    DriverFactory anywhere = DriverFactory.create("sap.jdbc4.sqlanywhere.IDriver");
    assertTrue(anywhere instanceof SqlAnywhereDriverInfo);
    // That dialect turns bracketed names into double-quoted ones and @x into a ? marker.
    assertEquals("SELECT \"a b\" FROM \"t\" WHERE \"a b\" = ?",
        SqlBuilder.createBuilder(anywhere.getDialect()).build(SqlParser.Parse("SELECT [a b] FROM t WHERE [a b] = @x").getStatement()));

    ConnectionContext2 context = context();
    // With CacheDriver switched to that class, getDataAccess fails and names the class. Removing
    // CacheConnection instead gives a fixed message.
    context.setConnectionProperty("CacheDriver", RedshiftJdbcDriver.DRIVER_CLASS);
    SqlException noDriver = assertThrows(SqlException.class, () -> context.getDataAccess(false));
    assertTrue(noDriver.getMessage().contains(RedshiftJdbcDriver.DRIVER_CLASS));
    context.setConnectionProperty("CacheConnection", null);
    assertEquals("The connection has no cache database.", assertThrows(SqlException.class, () -> context.getDataAccess(false)).getMessage());
  }
}
