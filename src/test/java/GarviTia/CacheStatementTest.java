/*
 * Checks CACHE statements and CacheTableReplicator against a SQLite cache file in a per-test
 * temporary folder. cache opens a bridge connection with CacheDriver and CacheConnection in its
 * connection string and runs one statement. rows reads the cache file back over a separate plain
 * SQLite connection. The lower-level tests take the cache ConnectionContext directly, seed tables
 * through its jdbc connection, and feed rows from in-memory sources, with options giving the write
 * settings they share.
 */
package GarviTia;

import static java.sql.ResultSet.*;
import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlTable;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** CACHE statements: source rows copied into the cache database (SQLite over JDBC). */
class CacheStatementTest {
  @TempDir
  Path dir;

  private String cacheUrl() {
    return "jdbc:sqlite:" + dir.resolve("cache.db");
  }

  /** A statement taken behind the licence gate, as tests may. */
  private static int cache(OdbcTestDb db, String url, String sql) throws SQLException {
    try (Connection conn = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";CacheDriver=org.sqlite.JDBC;CacheConnection=" + url)) {
      ConnectionWrapper w = (ConnectionWrapper) conn;
      return w.createClassFactory().createStatement(w, null, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT).executeUpdate(sql);
    }
  }

  /** The rows of a query on the cache database, each as its values joined by spaces. */
  private List<String> rows(String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    // A new connection on each call, so it sees what the cache holds after the writing connection
    // has finished.
    try (Connection c = DriverManager.getConnection(cacheUrl()); ResultSet rs = c.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        StringJoiner row = new StringJoiner(" ");
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          row.add(String.valueOf(rs.getObject(i)));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /**
   * Only CacheConnection is given here, yet the context still reaches the SQLite file.
   */
  private ConnectionContext cacheDatabase() throws Exception {
    Properties info = new Properties();
    info.setProperty("CacheConnection", cacheUrl());
    return (ConnectionContext) ConnectionContext2.create("jdbc:jdbcodbc:DSN=none", info).getDataAccess(false);
  }

  private static InMemoryResultSet source(Object[]... rows) {
    // id is flagged as a key through the full constructor and v is a plain column, so the source
    // carries a key to match rows by.
    ColumnInfo id = new ColumnInfo(0, null, null, "k", "id", Types.INTEGER, 10, 10, 0, false, false, false, false, false, true, false, null, null, null);
    InMemoryResultSet source = new InMemoryResultSet(new ColumnInfo[] { id, new ColumnInfo("v", Types.VARCHAR, 10) });
    for (Object[] row : rows)
      source.addRow(row);
    return source;
  }

  /**
   * Gives every call a fresh object with the same settings; the truncate test changes options and
   * refreshMode on its own copy only.
   */
  private static WriteOptions options() {
    WriteOptions options = new WriteOptions();
    options.modes = 2;
    options.transferLevel = 2;
    options.useTransaction = options.transactionMode = true;
    return options;
  }

  @Test
  void cacheCopiesTheSourceTableAndFollowsItsSchema() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE t(id INTEGER PRIMARY KEY, name VARCHAR(10), n INTEGER)");
      db.exec("INSERT INTO t VALUES (1, 'a', 5), (2, 'b', 6)");
      // Both source rows are copied, and id stays the primary key in the cache.
      assertEquals(2, cache(db, cacheUrl(), "CACHE [t] SELECT * FROM t"));
      assertEquals(List.of("1 a 5", "2 b 6"), rows("SELECT * FROM t ORDER BY id"));
      assertEquals(List.of("id"), rows("SELECT name FROM pragma_table_info('t') WHERE pk > 0"));

      db.exec("ALTER TABLE t ADD COLUMN extra VARCHAR(5)");
      db.exec("UPDATE t SET name = 'z', extra = 'x' WHERE id = 1");
      db.exec("INSERT INTO t VALUES (3, 'c', 7, 'y')");
      // The second run adds the new extra column, updates key 1, keeps key 2 with a null extra and
      // inserts key 3.
      assertEquals(3, cache(db, cacheUrl(), "CACHE [t] SELECT * FROM t"));
      assertEquals(List.of("1 z 5 x", "2 b 6 null", "3 c 7 y"), rows("SELECT * FROM t ORDER BY id"));

      db.exec("CREATE TABLE w(id INTEGER PRIMARY KEY, name VARCHAR(10), n BIGINT, extra VARCHAR(5))");
      db.exec("INSERT INTO w SELECT id, name, 9000000000, extra FROM t");
      // Same target, now from w, where n is BIGINT and holds a value beyond the 32-bit range. The
      // cache column n becomes BIGINT, so 9000000000 is kept, and id is still the key.
      assertEquals(3, cache(db, cacheUrl(), "CACHE [t] SELECT * FROM w"));
      assertEquals(List.of("n BIGINT", "id"), rows("SELECT name || ' ' || type FROM pragma_table_info('t') WHERE name = 'n' UNION ALL SELECT name FROM pragma_table_info('t') WHERE pk > 0"));
      assertEquals(List.of("1 z 9000000000 x", "2 b 9000000000 null", "3 c 9000000000 y"), rows("SELECT * FROM t ORDER BY id"));
    }
  }

  /** Emptied first, the table gets its rows back when the write fails; the backup goes either way. */
  @Test
  void truncateRestoresTheBackupOnFailure() throws Exception {
    ConnectionContext cache = cacheDatabase();
    cache.jdbc.createStatement().executeUpdate("CREATE TABLE k (id INTEGER PRIMARY KEY, v VARCHAR(10))");
    cache.jdbc.createStatement().executeUpdate("INSERT INTO k VALUES (1, 'a'), (2, 'b')");
    WriteOptions options = options();
    options.options = 1;
    options.refreshMode = 1;
    // Gives the first row, then throws on the second read, so the write fails partway through the
    // rows.
    InMemoryResultSet failing = new InMemoryResultSet(source().getMetadata()) {
      int read;

      @Override
      public boolean next() {
        if (++read > 1)
          throw new IllegalStateException("source lost");
        return super.next();
      }
    };
    failing.addRow(new Object[] { 5, "e" });
    failing.addRow(new Object[] { 6, "f" });
    SqlTable k = new SqlTable("k");
    // The source's own exception reaches the caller, and the test then checks that k holds its
    // original rows again.
    assertThrows(IllegalStateException.class, () -> new CacheTableReplicator(cache, null, 0).replicateRows(failing, k, options));
    assertEquals(List.of("1 a", "2 b"), rows("SELECT * FROM k ORDER BY id"));
    assertFalse(TableBuilder.tableExists(cache, new SqlTable("k_cdata_backup")));

    // With a working source, the old rows 1 and 2 are gone and only the new row is left, counted
    // as 1.
    assertEquals(1, new CacheTableReplicator(cache, null, 0).replicateRows(source(new Object[] { 5, "e" }), k, options).rowCount);
    assertEquals(List.of("5 e"), rows("SELECT * FROM k ORDER BY id"));
    assertFalse(TableBuilder.tableExists(cache, new SqlTable("k_cdata_backup")));
  }

  /**
   * Rows with a key the table has update it, the others are inserted, the last of a repeated key
   * wins: by a temporary table and merge (the default) and by INSERT ... ON CONFLICT.
   */
  @Test
  void upsertOfDuplicates() throws Exception {
    ConnectionContext cache = cacheDatabase();
    for (int action : new int[] { CacheTableReplicator.ACTION_BULK_LOAD, CacheTableReplicator.ACTION_UPSERT }) {
      cache.jdbc.createStatement().executeUpdate("DROP TABLE IF EXISTS k");
      cache.jdbc.createStatement().executeUpdate("CREATE TABLE k (id INTEGER PRIMARY KEY, v VARCHAR(10))");
      cache.jdbc.createStatement().executeUpdate("INSERT INTO k VALUES (1, 'a'), (2, 'b')");
      // Key 1 exists and becomes x, key 3 appears twice and the later z wins, and key 2 is not in
      // the source and keeps b, under both actions.
      new CacheTableReplicator(cache, null, 0, action).replicateRows(source(new Object[] { 1, "x" }, new Object[] { 3, "y" }, new Object[] { 3, "z" }), new SqlTable("k"), options());
      assertEquals(List.of("1 x", "2 b", "3 z"), rows("SELECT * FROM k ORDER BY id"), "action " + action);
    }
  }
}
