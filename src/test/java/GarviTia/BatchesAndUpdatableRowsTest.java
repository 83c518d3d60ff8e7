/*
 * Runs JDBC batches, the multi-row INSERT modes, generated keys and updatable result sets through
 * statements built by the connection's class factory, against a SQLite file reached over ODBC. One
 * static connection, opened in @BeforeAll, is shared by the tests, and table t is dropped and
 * recreated empty before each test. Other tables are created inside the test that uses them.
 * Outcomes are read back through the OdbcTestDb helper's query method rather than through the
 * connection under test, and are flattened to short strings by the two rows helpers.
 */
package GarviTia;

import static java.sql.ResultSet.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;

/** JDBC batches, the INSERT modes and updatable rows on gate-side statements over a SQLite ODBC file. */
class BatchesAndUpdatableRowsTest {
  static OdbcTestDb db;
  static Connection conn;

  @BeforeAll
  static void open() throws Exception {
    db = new OdbcTestDb();
    // The URL is the jdbc:jdbcodbc: prefix plus the helper's ODBC connection string;
    // fourInsertModes builds the same URL to open connections with extra properties.
    conn = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString());
  }

  @AfterAll
  static void close() throws Exception {
    conn.close();
    db.close();
  }

  @BeforeEach
  void table() throws Exception {
    db.exec("DROP TABLE IF EXISTS t");
    // Because a is INTEGER PRIMARY KEY, SQLite gives an insert that omits a the next key above the
    // largest one, which fourInsertModes relies on for 11k to 14l.
    db.exec("CREATE TABLE t(a INTEGER PRIMARY KEY, b TEXT)");
  }

  /**
   * The cast requires a ConnectionWrapper; a null sql yields a plain statement used with
   * addBatch(String) and executeUpdate(String), and the CallableStatement result also serves as a
   * PreparedStatement.
   */
  static CallableStatement statement(Connection c, String sql, int concurrency) throws SQLException {
    ConnectionWrapper w = (ConnectionWrapper) c;
    return w.createClassFactory().createStatement(w, sql, TYPE_FORWARD_ONLY, concurrency, HOLD_CURSORS_OVER_COMMIT);
  }

  /**
   * Concatenates a and b without a separator and joins rows with spaces in key order, e.g.
   * (1,'x'),(2,'y') give "1x 2y"; an empty table gives "".
   */
  static String rows() throws Exception {
    StringBuilder b = new StringBuilder();
    for (Object[] r : db.query("SELECT a, b FROM t ORDER BY a"))
      b.append(r[0]).append(r[1]).append(' ');
    return b.toString().trim();
  }

  /**
   * Binds each inner array's values to parameters 1..n and queues one entry per array, so one
   * prepared statement can be reused across several calls.
   */
  static int[] batch(PreparedStatement ps, Object[][] rows) throws SQLException {
    for (Object[] r : rows) {
      for (int i = 0; i < r.length; i++)
        ps.setObject(i + 1, r[i]);
      ps.addBatch();
    }
    return ps.executeBatch();
  }

  @Test
  void preparedInsertBatchReportsTheDuplicateKey() throws Exception {
    PreparedStatement ps = statement(conn, "insert into t(a,b) values(?,?)", CONCUR_READ_ONLY);
    assertArrayEquals(new int[] {1, 1, 1}, batch(ps, new Object[][] {{1, "x"}, {2, "y"}, {3, "z"}}));
    // Key 2 already exists from the first batch, so only the middle entry of the second batch
    // fails.
    BatchUpdateException e = assertThrows(BatchUpdateException.class, () -> batch(ps, new Object[][] {{4, "v"}, {2, "dup"}, {5, "w"}}));
    // One count is kept per entry, and the entry after the failure still ran, so the failure
    // neither stops nor undoes its neighbours.
    assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
    assertTrue(e.getMessage().contains("UNIQUE"), e.getMessage());
    assertEquals("1x 2y 3z 4v 5w", rows());
    // Autocommit is still on after the failed batch.
    assertTrue(conn.getAutoCommit());
  }

  @Test
  void updateDeleteAndUpsertBatches() throws Exception {
    db.exec("INSERT INTO t VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    assertArrayEquals(new int[] {1, 1}, batch(statement(conn, "update t set b = ? where a = ?", CONCUR_READ_ONLY), new Object[][] {{"B", 2}, {"C", 3}}));
    assertArrayEquals(new int[] {1}, batch(statement(conn, "delete from t where a = ?", CONCUR_READ_ONLY), new Object[][] {{1}}));
    assertArrayEquals(new int[] {1, 1}, batch(statement(conn, "upsert into t(a, b) values(?, ?)", CONCUR_READ_ONLY), new Object[][] {{2, "b2"}, {7, "g"}}));
    // Trace: the updates give 1a 2B 3C, the delete removes 1, and the upsert replaces b of
    // existing key 2 and inserts the missing key 7.
    assertEquals("2b2 3C 7g", rows());
  }

  /**
   * Joins three columns with "|" per row and rows with spaces; a SQL NULL prints as "null" through
   * string concatenation.
   */
  static String rows(String sql) throws Exception {
    StringJoiner j = new StringJoiner(" ");
    for (Object[] r : db.query(sql))
      j.add(r[0] + "|" + r[1] + "|" + r[2]);
    return j.toString();
  }

  /** Entries of one table naming different columns: each writes those alone (the rest keep their value or DEFAULT), NULL as NULL. */
  @Test
  void batchEntriesWriteOnlyTheColumnsTheyName() throws Exception {
    db.exec("DROP TABLE IF EXISTS d");
    db.exec("CREATE TABLE d(id INTEGER PRIMARY KEY, s TEXT DEFAULT 'sd', n INTEGER DEFAULT 7)");
    db.exec("INSERT INTO d VALUES (1, 's1', 1), (2, 's2', 2), (3, 's3', 3)");
    Statement s = statement(conn, null, CONCUR_READ_ONLY);
    for (String sql : new String[] {"update d set s = 'S1' where id = 1", "update d set n = 22 where id = 2", "update d set s = null where id = 3",
        "insert into d(id, s) values(4, 'x')", "insert into d(id, n) values(5, 55)", "upsert into d(id, n) values(1, 11)", "upsert into d(id, s) values(2, null)"})
      s.addBatch(sql);
    assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, s.executeBatch());
    // Trace: id 1 gets S1 and the upsert then changes only n to 11; id 2 gets n 22 and then s
    // null; ids 4 and 5 take the defaults 7 and 'sd' for the columns they omit.
    assertEquals("1|S1|11 2|null|22 3|null|3 4|x|7 5|sd|55", rows("SELECT id, s, n FROM d ORDER BY id"));
    // an UPDATE matches by all its WHERE columns, and a WHERE that is no equality is refused
    s.addBatch("update d set s = 'no' where id = 1 and n = 99");
    // n of row 1 is 11, not 99, so this entry changes nothing, as the unchanged rows below show.
    s.executeBatch();
    // The refusal comes from addBatch itself, when the entry is queued, and row 5 is left in
    // place.
    assertThrows(SQLException.class, () -> s.addBatch("delete from d where id > 4"));
    assertEquals("1|S1|11 2|null|22 3|null|3 4|x|7 5|sd|55", rows("SELECT id, s, n FROM d ORDER BY id"));
  }

  /** Two prepared UPDATEs of one table open at once, then a plain batch: each matches rows by its own WHERE. */
  @Test
  void statementsOnOneTableKeepTheirOwnStagedRows() throws Exception {
    db.exec("DROP TABLE IF EXISTS grp");
    db.exec("CREATE TABLE grp(id INTEGER PRIMARY KEY, g INTEGER, v TEXT)");
    db.exec("INSERT INTO grp VALUES (1, 1, 'a'), (2, 1, 'b'), (3, 2, 'c')");
    PreparedStatement byGroup = statement(conn, "update grp set v = ? where g = ?", CONCUR_READ_ONLY);
    PreparedStatement byId = statement(conn, "update grp set g = ? where id = ?", CONCUR_READ_ONLY);
    // byGroup sets v of rows 1 and 2 (group 1), and byId moves row 3 into group 5, so neither
    // statement's rows are taken from the other's WHERE.
    batch(byGroup, new Object[][] {{"x", 1}});
    batch(byId, new Object[][] {{5, 3}});
    Statement plain = statement(conn, null, CONCUR_READ_ONLY);
    // Row 2 then gets 'p' on top of byGroup's 'x', giving 1|1|x 2|1|p 3|5|c.
    plain.addBatch("update grp set v = 'p' where id = 2");
    plain.executeBatch();
    assertEquals("1|1|x 2|1|p 3|5|c", rows("SELECT id, g, v FROM grp ORDER BY id"));
  }

  @Test
  void plainStatementBatchRollsBackWhenAGroupCannotRun() throws Exception {
    db.exec("DROP TABLE IF EXISTS nokey");
    // nokey has no primary key, so an upsert into it has no column to match rows on.
    db.exec("CREATE TABLE nokey(x INTEGER, y TEXT)");
    Statement s = statement(conn, null, CONCUR_READ_ONLY);
    s.addBatch("insert into t(a, b) values(1, 'a')");
    s.addBatch("update t set b = 'A' where a = 1");
    // The update in the same batch already sees the row the insert before it added.
    assertArrayEquals(new int[] {1, 1}, s.executeBatch());
    assertEquals("1A", rows());
    s.addBatch("insert into t(a, b) values(2, 'b')");
    s.addBatch("upsert into nokey(x, y) values(1, 'x')");
    // The whole batch fails: no counts are returned, and the queued insert of key 2 is absent from
    // t afterwards.
    BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
    assertEquals(0, e.getUpdateCounts().length);
    assertTrue(e.getMessage().contains("no key columns"), e.getMessage());
    assertEquals("1A", rows());
    assertTrue(conn.getAutoCommit());
  }

  /** A duplicate key in the middle of a VALUES list shows each mode's path. */
  @Test
  void fourInsertModes() throws Exception {
    // Each InsertOptimizationBehavior value is mapped to the rows expected after the failing
    // three-row insert below, in insertion order. NONE keeps none of 1x 2y 3z, MULTIPLE keeps the
    // row before the duplicate, and BULK and BATCH_MANAGER keep the rows on both sides of it; 2
    // stays 'old' in every mode.
    Map<String, String> left = new LinkedHashMap<>();
    left.put("NONE", "2old 5e 6f");
    left.put("MULTIPLE", "1x 2old 5e 6f");
    left.put("BULK", "1x 2old 3z 5e 6f");
    left.put("BATCH_MANAGER", "1x 2old 3z 5e 6f");
    for (Map.Entry<String, String> mode : left.entrySet()) {
      // table() is called by hand because @BeforeEach runs only once per test method, not once per
      // loop pass.
      table();
      db.exec("INSERT INTO t VALUES (2, 'old')");
      Properties p = new Properties();
      p.setProperty("InsertOptimizationBehavior", mode.getKey());
      // The option is given at connect time, so each mode gets its own connection, closed before
      // rows() checks the file.
      try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString(), p)) {
        Statement s = statement(c, null, CONCUR_READ_ONLY);
        assertEquals(2, s.executeUpdate("insert into t(a, b) values (5, 'e'), (6, 'f')"), mode.getKey());
        SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("insert into t(a, b) values (1, 'x'), (2, 'y'), (3, 'z')"));
        assertTrue(e.getMessage().contains("UNIQUE"), e.getMessage());
        // parameters, no column list, and a second run of the same statement
        PreparedStatement ps = statement(c, "insert into t(a, b) values (?, ?), (?, ?)", CONCUR_READ_ONLY);
        ps.setInt(1, 7);
        ps.setString(2, "g");
        ps.setInt(3, 8);
        ps.setString(4, "h");
        assertEquals(2, ps.executeUpdate(), mode.getKey());
        assertEquals(2, s.executeUpdate("insert into t values (9, 'i'), (10, 'j')"), mode.getKey());
        // Run twice without a key: after 10j the first run adds 11k 12l and the second 13k 14l;
        // only the second count is checked.
        ps = statement(c, "insert into t(b) values ('k'), ('l')", CONCUR_READ_ONLY);
        ps.executeUpdate();
        assertEquals(2, ps.executeUpdate(), mode.getKey());
      }
      assertEquals(mode.getValue() + " 7g 8h 9i 10j 11k 12l 13k 14l", rows(), mode.getKey());
    }
  }

  /** SQLite's ODBC driver reports no key for an INSERT; a source that answers with a row does. */
  @Test
  void generatedKeyAfterInsert() throws Exception {
    Statement s = statement(conn, null, CONCUR_READ_ONLY);
    ConnectionContext2 ctx = ((ConnectionWrapper) conn).context;
    InMemoryResultSet reported = new InMemoryResultSet(new cdata.sql.ColumnInfo[] {new cdata.sql.ColumnInfo("a", Types.INTEGER, 10)});
    reported.addRow(new Object[] {42});
    // Records a one-row result holding 42 in the connection's context, and getGeneratedKeys then
    // answers with that row before any insert has run.
    ctx.getResultInfo().record(null, null, reported);
    ResultSet keys = s.getGeneratedKeys();
    assertTrue(keys.next());
    assertEquals(42, keys.getInt(1));
    assertFalse(keys.next());
    assertEquals(1, s.executeUpdate("insert into t(b) values('x')"));
    keys = s.getGeneratedKeys();
    assertTrue(keys.next());
    // After a real insert the key row exists but holds null.
    assertNull(keys.getObject(1));
  }

  @Test
  void updatableRowsChangeTheTable() throws Exception {
    db.exec("INSERT INTO t VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    ResultSet rs = statement(conn, "select a, b from t order by a", CONCUR_UPDATABLE).executeQuery();
    assertEquals(CONCUR_UPDATABLE, rs.getConcurrency());
    assertTrue(rs.next());
    rs.updateString("b", "A");
    rs.updateRow();
    assertEquals("A", rs.getString(2));
    assertTrue(rs.next());
    rs.deleteRow();
    // After inserting 9 from the insert row, moveToCurrentRow returns to the deleted row's
    // position, so next() lands on 3.
    rs.moveToInsertRow();
    rs.updateInt(1, 9);
    rs.updateString(2, "i");
    rs.insertRow();
    rs.moveToCurrentRow();
    assertTrue(rs.next());
    assertEquals(3, rs.getInt(1));
    assertEquals("1A 3c 9i", rows());
    ResultSet ro = statement(conn, "select a, b from t", CONCUR_READ_ONLY).executeQuery();
    ro.next();
    // A read-only result set refuses update methods with SQLFeatureNotSupportedException.
    assertThrows(SQLFeatureNotSupportedException.class, () -> ro.updateString(2, "x"));
  }

  /** A two-column key selected in an order other than the table's: the updated row is the one the cursor is on. */
  @Test
  void updatableRowsMatchAKeyListedOutOfTableOrder() throws Exception {
    db.exec("DROP TABLE IF EXISTS ck");
    db.exec("CREATE TABLE ck(a INTEGER, b INTEGER, v TEXT, PRIMARY KEY(a, b))");
    db.exec("INSERT INTO ck VALUES (1, 2, 'x'), (2, 1, 'y')");
    // The first cursor row is (b=2, a=1, 'x'); the key must be matched by column name, since
    // matching it by position would update (a=2, b=1) instead.
    ResultSet rs = statement(conn, "select b, a, v from ck order by a", CONCUR_UPDATABLE).executeQuery();
    assertTrue(rs.next());
    rs.updateString("v", "X");
    rs.updateRow();
    assertEquals("X", rs.getString(3));
    assertEquals("1|2|X 2|1|y", rows("SELECT a, b, v FROM ck ORDER BY a"));
  }
}
