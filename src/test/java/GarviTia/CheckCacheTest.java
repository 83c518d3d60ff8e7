/*
 * CHECKCACHE is exercised end to end against a test ODBC database: a SQLite cache file is filled
 * with CACHE, the source is changed, and CHECKCACHE counts the differences or, WITH REPAIR, brings
 * the cache back in line. Every statement goes through run, which opens a new connection that
 * points at the same cache file, and cache reads that file directly so the tests can inspect it.
 * The Oracle tests need no server: oracle11 builds the destination by setting its fields, and a
 * proxy Connection records what it would be sent.
 */
package GarviTia;

import static java.sql.ResultSet.*;
import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import java.lang.reflect.*;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * CHECKCACHE: a cache table (SQLite over JDBC) compared with its ODBC source by key and by the
 * ReplicationTimeCheckColumns date, and repaired; and the Oracle destination's name limit.
 */
class CheckCacheTest {
  /**
   * JUnit gives each test a fresh directory, so each test starts from an empty cache.db that both
   * run and cache resolve inside it.
   */
  @TempDir
  Path dir;

  /** Runs statements behind the licence gate on one connection, as tests may; the count of the last. */
  private int run(OdbcTestDb db, String... sql) throws SQLException {
    // The modified column of the source tables is the date that ReplicationTimeCheckColumns names
    // for comparison, and CacheDriver with CacheConnection point the cache at the SQLite file in
    // the test directory.
    String url = "jdbc:jdbcodbc:" + db.connectionString() + ";ReplicationTimeCheckColumns=modified;CacheDriver=org.sqlite.JDBC;CacheConnection=jdbc:sqlite:"
        + dir.resolve("cache.db");
    try (Connection conn = DriverManager.getConnection(url)) {
      // The cast works because the driver hands back its ConnectionWrapper; each statement gets a
      // new statement from the class factory, and the loop keeps only the count of the last one.
      ConnectionWrapper w = (ConnectionWrapper) conn;
      int count = 0;
      for (String s : sql)
        count = w.createClassFactory().createStatement(w, null, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT).executeUpdate(s);
      return count;
    }
  }

  /**
   * Reads the cache directly through SQLite, without the driver, and formats each row with
   * Timestamp.toString, so 2024-01-01 10:00:00 reads back as "2024-01-01 10:00:00.0".
   */
  private List<String> cache() throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cache.db"));
        ResultSet rs = c.createStatement().executeQuery("SELECT id, name, modified FROM t ORDER BY id")) {
      while (rs.next())
        rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getTimestamp(3));
    }
    return rows;
  }

  /** t cached, then at the source row 2 changed (with its date), row 3 deleted and row 4 added. */
  private void cacheThenChangeSource(OdbcTestDb db) throws SQLException {
    db.exec("CREATE TABLE t(id INTEGER PRIMARY KEY, name VARCHAR(10), modified TIMESTAMP)");
    db.exec("INSERT INTO t VALUES (1, 'a', '2024-01-01 10:00:00'), (2, 'b', '2024-01-01 10:00:00'), (3, 'c', '2024-01-01 10:00:00')");
    // Rows 1 to 3 are cached, all dated 2024-01-01, before any change is made at the source.
    assertEquals(3, run(db, "CACHE [t] SELECT * FROM t"));
    db.exec("UPDATE t SET name = 'z', modified = '2024-02-01 10:00:00' WHERE id = 2");
    db.exec("DELETE FROM t WHERE id = 3");
    db.exec("INSERT INTO t VALUES (4, 'd', '2024-01-01 10:00:00')");
  }

  @Test
  void missingStaleAndDeletedRowsAreCounted() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      cacheThenChangeSource(db);
      // The snapshot is taken before checking, so the last assertion can show that CHECKCACHE
      // without WITH REPAIR leaves the cache as it was.
      List<String> cached = cache();
      // With no END the three differences are row 4 missing from the cache, row 2 changed, and row
      // 3 gone from the source.
      assertEquals(3, run(db, "CHECKCACHE [t] AGAINST [t]"));
      // Up to END only: 4 missing from the cache; 2 (now dated later) and 3 missing from the source.
      assertEquals(3, run(db, "CHECKCACHE [t] AGAINST [t] END '2024-01-15'"));
      assertEquals(cached, cache());
    }
  }

  @Test
  void withRepairBringsTheCacheInLine() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      cacheThenChangeSource(db);
      assertEquals(3, run(db, "CHECKCACHE [t] AGAINST [t] WITH REPAIR"));
      // The cache now matches the source: row 2 carries its new name and date, row 3 is removed
      // and row 4 is added, so the next check finds 0 differences.
      assertEquals(List.of("1 a 2024-01-01 10:00:00.0", "2 z 2024-02-01 10:00:00.0", "4 d 2024-01-01 10:00:00.0"), cache());
      assertEquals(0, run(db, "CHECKCACHE [t] AGAINST [t]"));
    }
  }

  @Test
  void repairMatchesRowsByEveryKeyColumn() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE k(a INTEGER, b INTEGER, name VARCHAR(10), PRIMARY KEY(a, b))");
      db.exec("INSERT INTO k VALUES (1, 2, 'x'), (2, 1, 'y')");
      assertEquals(2, run(db, "CACHE [k] SELECT * FROM k"));
      db.exec("DELETE FROM k WHERE a = 2");
      db.exec("INSERT INTO k VALUES (3, 4, 'z')");
      // Keys (1,2) and (2,1) hold the same numbers in swapped columns; deleting (2,1) and adding
      // (3,4) make two differences, and (1,2) must come through the repair untouched.
      assertEquals(2, run(db, "CHECKCACHE [k] AGAINST [k] WITH REPAIR"));
      try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cache.db"));
          ResultSet rs = c.createStatement().executeQuery("SELECT group_concat(a || b || name, ' ') FROM (SELECT * FROM k ORDER BY a)")) {
        assertEquals("12x 34z", rs.getString(1));
      }
    }
  }

  /** Two keys whose values run together alike, (1, 12) and (11, 2), are two rows. */
  @Test
  void keysWhoseValuesJoinAlikeAreTwoRows() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE k(a INTEGER, b INTEGER, name VARCHAR(10), PRIMARY KEY(a, b))");
      db.exec("INSERT INTO k VALUES (1, 12, 'x')");
      assertEquals(1, run(db, "CACHE [k] SELECT * FROM k"));
      db.exec("INSERT INTO k VALUES (11, 2, 'y')");
      // Joined as text, both keys read "112"; a count of 1 is reported only if each key column is
      // compared on its own.
      assertEquals(1, run(db, "CHECKCACHE [k] AGAINST [k]"));
    }
  }

  @Test
  void aTableWithoutPrimaryKeyIsRefused() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE n(id INTEGER)");
      // Rows are matched by key, so CHECKCACHE on a table with no primary key fails with an
      // SQLException and makes no comparison.
      SQLException refused = assertThrows(SQLException.class, () -> run(db, "CHECKCACHE [n] AGAINST [n]"));
      assertTrue(refused.getMessage().contains("does not have a primary key"), refused.getMessage());
    }
  }

  /** An Oracle destination before 12c, with no server. */
  private static OracleOciDataAccess oracle11() throws Exception {
    // The fields are set directly because there is no server; driver must be set before
    // rebuildOptions, which is read from its dialect, and initialize runs on the values already
    // assigned.
    OracleOciDataAccess oracle = new OracleOciDataAccess(ConnectionContext2.create("jdbc:jdbcodbc:DSN=none;TableNameMaxSize=200", null));
    oracle.databaseVersion = new DatabaseVersion(11, 2);
    oracle.driver = DriverFactory.create(OracleOciDataAccess.DRIVER_CLASS_NAME);
    oracle.rebuildOptions = oracle.driver.getDialect().getRebuildOptions();
    oracle.initialize(true);
    return oracle;
  }

  /** Oracle before 12c: table names cut to 30 characters (a larger TableNameMaxSize clamped), columns kept; paging by ROWNUM. */
  @Test
  void oracleCutsTableNamesTo30Characters() throws Exception {
    String select = "SELECT a_column_name_longer_than_thirty_characters FROM a_table_name_longer_than_thirty_characters LIMIT 5";
    // The table name is cut to its first 30 characters even though TableNameMaxSize asks for 200,
    // the longer column name passes whole, and LIMIT 5 becomes an outer ROWNUM <= 5 around the
    // query aliased "SQL".
    assertEquals("SELECT * FROM ( SELECT \"SQL\".* FROM (SELECT \"a_column_name_longer_than_thirty_characters\" FROM \"a_table_name_longer_than_thirt\") \"SQL\" ) WHERE ROWNUM <= 5",
        oracle11().buildSql(SqlParser.Parse(select).getStatement()));
  }

  /** What the Oracle destination sends its JDBC connection: the DDL of TableBuilder and a query, each through its buildSql. */
  @Test
  void oracleSendsEveryStatementThroughItsBuildSql() throws Exception {
    OracleOciDataAccess oracle = oracle11();
    List<String> sent = new ArrayList<>();
    // The proxy stands in for JDBC: each prepareStatement records its SQL (ArrayList.add always
    // returns true) and returns a PreparedStatement proxy on the same handler, while every other
    // call returns false, 0 or null by return type, because returning null for a primitive return
    // would fail on unboxing.
    oracle.jdbc = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        if (m.getName().equals("prepareStatement") && sent.add((String) args[0]))
          return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PreparedStatement.class}, this);
        return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
      }
    });
    SqlTable table = new SqlTable("a_table_name_longer_than_thirty_characters");
    TableBuilder.createTable(oracle, table, new cdata.sql.ColumnInfo[] {new cdata.sql.ColumnInfo("id", Types.INTEGER, 10)}, null, null, new WriteOptions());
    TableBuilder.truncateTable(oracle, table);
    TableBuilder.dropTable(oracle, table);
    oracle.executeQuery(oracle.createStatement(new SQLQuery(SqlParser.Parse("SELECT id FROM " + table.getName() + " LIMIT 5"), 1)), null, 0);
    // Truncation goes out as DELETE FROM, and every statement, DDL and query alike, carries the
    // name cut to 30 characters.
    assertEquals(List.of("CREATE TABLE \"a_table_name_longer_than_thirt\" (\"id\" INTEGER)", "DELETE FROM \"a_table_name_longer_than_thirt\"",
        "DROP TABLE \"a_table_name_longer_than_thirt\"",
        "SELECT * FROM ( SELECT \"SQL\".* FROM (SELECT \"id\" FROM \"a_table_name_longer_than_thirt\") \"SQL\" ) WHERE ROWNUM <= 5"), sent);
  }
}
