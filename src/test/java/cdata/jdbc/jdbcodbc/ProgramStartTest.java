package cdata.jdbc.jdbcodbc;

import static java.sql.ResultSet.*;
import static org.junit.jupiter.api.Assertions.*;

import GarviTia.ConnectionWrapper;
import GarviTia.OdbcTestDb;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.*;
import javax.sql.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;

class ProgramStartTest {
  static OdbcTestDb db;
  static String url;
  static Connection conn;

  @BeforeAll
  static void open() throws Exception {
    db = new OdbcTestDb();
    url = "jdbc:jdbcodbc:" + db.connectionString();
    conn = DriverManager.getConnection(url);
    run("CREATE TABLE t(id INTEGER PRIMARY KEY, name VARCHAR(20), price DOUBLE, amount NUMERIC(10,2), born DATE, "
        + "seen TIMESTAMP, flag BIT, data BLOB)");
  }

  @AfterAll
  static void close() throws Exception {
    conn.close();
    db.close();
  }

  /** A statement taken behind the licence gate, as tests may. */
  static CallableStatement statement(Connection c, String sql) throws SQLException {
    ConnectionWrapper w = (ConnectionWrapper) c;
    return w.createClassFactory().createStatement(w, sql, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT);
  }

  static int run(String sql) throws SQLException {
    return statement(conn, null).executeUpdate(sql);
  }

  static List<Object> column(String sql, int col) throws SQLException {
    List<Object> values = new ArrayList<>();
    ResultSet rs = statement(conn, null).executeQuery(sql);
    while (rs.next())
      values.add(rs.getObject(col));
    return values;
  }

  @Test
  void driverManagerConnectsAndABadDriverFailsWithTheOdbcMessage() throws Exception {
    Path log = Files.createTempFile("jdbcodbc", ".log");
    try (Connection c = DriverManager.getConnection(url + ";Logfile=" + log + ";Verbosity=3", "me", "s3cret")) {
      assertTrue(c instanceof JDBCODBCConnection);
      assertTrue(c.isValid(0));
    }
    assertTrue(Files.readString(log).contains("Created connection"));
    assertFalse(Files.readString(log).contains("s3cret"));
    JDBCODBCDriver driver = new JDBCODBCDriver();
    assertNull(driver.connect(null, null));
    assertNull(driver.connect("jdbc:other:DSN=x", null));
    assertEquals(23, driver.getMajorVersion());
    assertThrows(SQLException.class, () -> driver.getPropertyInfo(url, null));
    SQLException x = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:jdbcodbc:DRIVER=NoSuchDriver;Database=x"));
    assertTrue(x.getMessage().contains("[unixODBC]") && x.getMessage().contains("NoSuchDriver"), x.getMessage());
  }

  @Test
  void everyStatementOverloadIsRefusedWithoutAValidKey() throws Exception {
    JDBCODBCDriver.setRTK("bogus");
    try {
      for (String extra : new String[] {"", ";RTK=bogus;OEMKey=DataSync_bogus;PLI=bogus"})
        try (Connection c = DriverManager.getConnection(url + extra)) {
          c.setClientInfo("oemkey", "bogus");
          List<Executable> calls = List.of(c::createStatement, () -> c.createStatement(TYPE_FORWARD_ONLY, CONCUR_READ_ONLY),
              () -> c.createStatement(TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT),
              () -> c.prepareStatement("select 1"), () -> c.prepareStatement("select 1", 1),
              () -> c.prepareStatement("select 1", new int[0]), () -> c.prepareStatement("select 1", new String[0]),
              () -> c.prepareStatement("select 1", TYPE_FORWARD_ONLY, CONCUR_READ_ONLY),
              () -> c.prepareStatement("select 1", TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT),
              () -> c.prepareCall("{call p}"), () -> c.prepareCall("{call p}", TYPE_FORWARD_ONLY, CONCUR_READ_ONLY),
              () -> c.prepareCall("{call p}", TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT));
          for (Executable call : calls)
            assertThrows(IllegalStateException.class, call);
          assertNotNull(c.getMetaData());
        }
    } finally {
      JDBCODBCDriver.setRTK(null);
    }
  }

  @Test
  void gateSideStatementsWriteAndReadEveryType() throws Exception {
    PreparedStatement insert = statement(conn, "INSERT INTO t VALUES (1, 'a''b', 1.5, 2.25, {d '2020-01-02'}, {ts '2020-01-02 03:04:05'}, 1, ?)");
    insert.setBytes(1, new byte[] {1, 2});
    assertEquals(1, insert.executeUpdate());
    run("INSERT INTO t(id) VALUES (2)");
    ResultSet rs = statement(conn, null).executeQuery("SELECT * FROM t WHERE id < 3 ORDER BY id");
    assertEquals("name", rs.getMetaData().getColumnName(2));
    assertTrue(rs.next());
    assertEquals(1L, rs.getLong("id"));
    assertEquals("a'b", rs.getString(2));
    assertEquals(1.5, rs.getDouble(3));
    assertEquals(new BigDecimal("2.25"), rs.getBigDecimal(4).setScale(2));
    assertEquals(java.sql.Date.valueOf("2020-01-02"), rs.getDate(5));
    assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), rs.getTimestamp(6));
    assertTrue(rs.getBoolean(7));
    assertArrayEquals(new byte[] {1, 2}, rs.getBytes(8));
    assertFalse(rs.wasNull());
    assertTrue(rs.next());
    assertNull(rs.getString(2));
    assertTrue(rs.wasNull());
    assertEquals(0, rs.getInt(3));
    assertTrue(rs.wasNull());
    assertNull(rs.getDate(5));
    assertFalse(rs.getBoolean(7));
    assertFalse(rs.next());
  }

  @Test
  void preparedParametersBindInTheirOrderInRebuiltStatements() throws Exception {
    PreparedStatement insert = statement(conn, "INSERT INTO t(price, name, id) VALUES (?, ?, ?)");
    insert.setNull(1, Types.DOUBLE);
    insert.setString(2, "ten");
    insert.setInt(3, 10);
    assertEquals(1, insert.executeUpdate());
    insert.setObject(1, 2.5);
    insert.setInt(3, 11);
    insert.executeUpdate();
    PreparedStatement select = statement(conn, "SELECT name, price FROM t WHERE id >= ? AND name LIKE ? ORDER BY id");
    assertEquals(2, select.getParameterMetaData().getParameterCount());
    select.setInt(1, 10);
    select.setString(2, "t%");
    ResultSet rs = select.executeQuery();
    assertTrue(rs.next());
    assertEquals("ten", rs.getString(1));
    rs.getDouble(2);
    assertTrue(rs.wasNull());
    assertTrue(rs.next());
    assertEquals(2.5, rs.getDouble("price"));
    assertFalse(rs.next());
    // GETDELETED parses as a DELETE but must never run as one.
    assertThrows(SQLException.class, () -> run("GETDELETED FROM t WHERE id = 11"));
    assertEquals(List.of("ten"), column("select name from t where id = 11", 1));
  }

  @Test
  void statementsAreParsedUnlessQueryPassthroughKeepsTheText() throws Exception {
    SQLException x = assertThrows(SQLException.class, () -> run("selec * from t"));
    assertTrue(x.getMessage().contains("position 0"), x.getMessage());
    assertEquals(List.of("ten"), column("select name from t where id = 10 and name like 't%'", 1));
    assertThrows(SQLException.class, () -> column("pragma table_info(t)", 2));
    try (Connection c = DriverManager.getConnection(url + ";QueryPassthrough=true")) {
      ResultSet rs = statement(c, null).executeQuery("pragma table_info(t)");
      assertTrue(rs.next());
      assertEquals("id", rs.getString("name"));
    }
  }

  @Test
  void maxRowsIsLiftedAgainAndAClosedConnectionRefusesWork() throws Exception {
    Connection c = DriverManager.getConnection(url);
    statement(c, null).executeUpdate("INSERT INTO t(id) VALUES (5), (6)");
    PreparedStatement ps = statement(c, "SELECT id FROM t WHERE id BETWEEN 5 AND 6");
    ps.setMaxRows(1);
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertFalse(rs.next());
    ps.setMaxRows(0);
    rs = ps.executeQuery();
    assertTrue(rs.next() && rs.next());
    c.close();
    rs.close();
    assertThrows(SQLException.class, ps::execute);
    assertThrows(SQLException.class, () -> c.getMetaData().getTables(null, null, "%", null));
    assertThrows(SQLException.class, c::commit);
  }

  @Test
  void commitAndRollbackWithAutocommitOff() throws Exception {
    conn.setAutoCommit(false);
    try {
      run("INSERT INTO t(id) VALUES (20)");
      conn.rollback();
      run("INSERT INTO t(id) VALUES (21)");
      conn.commit();
    } finally {
      conn.setAutoCommit(true);
    }
    assertEquals(List.of(21L), column("SELECT id FROM t WHERE id >= 20", 1).stream().map(v -> ((Number) v).longValue()).toList());
  }

  @Test
  void catalogCallsGoThroughTheDataAccess() throws Exception {
    DatabaseMetaData md = conn.getMetaData();
    List<String> tables = new ArrayList<>();
    for (ResultSet rs = md.getTables(null, null, "%", null); rs.next();)
      tables.add(rs.getString("TABLE_NAME"));
    assertTrue(tables.contains("t"), tables.toString());
    ResultSet cols = md.getColumns(null, null, "t", null);
    assertTrue(cols.next());
    assertEquals("id", cols.getString("COLUMN_NAME"));
    assertEquals(Types.INTEGER, cols.getInt("DATA_TYPE"));
    assertEquals(1, cols.getInt("ORDINAL_POSITION"));
    ResultSet keys = md.getPrimaryKeys(null, null, "t");
    assertTrue(keys.next());
    assertEquals("id", keys.getString("COLUMN_NAME"));
    assertEquals(1, keys.getShort("KEY_SEQ"));
    ResultSet types = md.getTypeInfo();
    Set<Integer> codes = new HashSet<>();
    while (types.next())
      codes.add(types.getInt("DATA_TYPE"));
    assertTrue(codes.contains(Types.INTEGER), codes.toString());
    assertEquals("Exampleco JDBC-ODBC Bridge 2023", md.getDatabaseProductName());
    // the source lists its schemas without catalogs, so naming a catalog does not empty the list
    assertTrue(md.getSchemas().next());
    assertTrue(md.getSchemas("main", null).next());
  }

  @Test
  void jndiReferenceRoundTripAndPooledCloseEvents() throws Exception {
    JDBCODBCConnectionPoolDataSource source = new JDBCODBCConnectionPoolDataSource(url);
    Object back = new JDBCODBCDataSourceObjectFactory().getObjectInstance(source.getReference(), null, null, null);
    assertEquals(JDBCODBCConnectionPoolDataSource.class, back.getClass());
    assertEquals(url, ((JDBCODBCDataSource) back).getUrl());
    assertThrows(SQLException.class, () -> new JDBCODBCConnectionPoolDataSource().getPooledConnection());

    PooledConnection pooled = ((ConnectionPoolDataSource) back).getPooledConnection();
    List<String> events = new ArrayList<>();
    pooled.addConnectionEventListener(new ConnectionEventListener() {
      public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
      public void connectionErrorOccurred(ConnectionEvent e) { events.add("error"); }
    });
    Connection first = pooled.getConnection();
    Connection second = pooled.getConnection();
    assertTrue(first.isClosed());
    assertThrows(SQLException.class, first::getMetaData);
    second.close();
    second.close();
    assertEquals(List.of("closed"), events);
    assertNotNull(pooled.getConnection().getMetaData().getTables(null, null, "t", null));
    pooled.close();
    assertThrows(SQLException.class, pooled::getConnection);
  }

  @Test
  void kerberosTokenFailsCleanlyWithoutAKdc() {
    JDBCODBCConnection c = (JDBCODBCConnection) conn;
    c.setConnectionProperty("KerberosSPN", "db.invalid");
    assertThrows(org.ietf.jgss.GSSException.class, c::run);
  }
}
