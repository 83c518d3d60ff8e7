/*
 * Checks the JDBC-to-ODBC bridge. parseConnectionString splits text into DriverPropertyInfo
 * entries, whose trimming and key-uppercasing depend on two flags. createPropertyInfo builds a
 * described entry from a spec and the current values, and buildConnectionString assembles an ODBC
 * string from a ConnectionContext2. An integration test then connects through a SQLite ODBC
 * database, runs statements with parameters and a transaction, and reads values and column
 * metadata back.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.*;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.*;
import org.junit.jupiter.api.Test;

class OdbcBridgeTest {
  /**
   * Joins each parsed entry as name|value with a space after it, so the order is visible in the
   * result.
   */
  private static String parsed(String text, boolean trim, boolean elevate) {
    StringBuilder sb = new StringBuilder();
    for (DriverPropertyInfo p : JdbcOdbcDriver.parseConnectionString(text, trim, elevate))
      sb.append(p.name).append('|').append(p.value).append(' ');
    return sb.toString();
  }

  @Test
  void connectionStringRules() throws Exception {
    // Braces keep a semicolon inside a value; without trimming they stay in the value.
    assertEquals("DSN|{My;Src} UID|u ", parsed("DSN={My;Src};UID=u", false, false));
    // Trimming drops braces and quotes, and elevating uppercases the key, so pwd becomes PWD.
    assertEquals("DSN|My;Src PWD|a;b ", parsed("DSN={My;Src}; pwd=\"a;b\"", true, true));
    // A leading value with no key is taken as the DSN.
    assertEquals("DSN|MySource uid|u ", parsed("MySource;uid=u", true, false));
    assertEquals("DSN=x;UID=u", JdbcOdbcDriver.normalizeProperty("jdbc:jdbcodbc:DSN=x;UID=u"));
    // Only text after the jdbc:jdbcodbc: prefix is returned; without the prefix, the result is
    // empty.
    assertEquals("", JdbcOdbcDriver.normalizeProperty("DSN=x"));

    ArrayList<DriverPropertyInfo> current = new ArrayList<>(List.of(new DriverPropertyInfo("dsn", "B")));
    // The part before the colon is the name and after it the description; the braces list the
    // choices, and the current dsn value B is kept because it is one of them.
    DriverPropertyInfo p = JdbcOdbcDriver.createPropertyInfo("*DSN:Data Source", "{A,B}", current);
    assertEquals("DSN|Data Source|false|B|[A, B]",
        p.name + "|" + p.description + "|" + p.required + "|" + p.value + "|" + Arrays.toString(p.choices));
    // When the current value is not among the choices the value is null, while "?" keeps it.
    assertNull(JdbcOdbcDriver.createPropertyInfo("DSN", "{A,C}", current).value);
    assertEquals("B", JdbcOdbcDriver.createPropertyInfo("DSN", "?", current).value);

    Properties info = new Properties();
    info.putAll(Map.of("user", "u", "password", "p", "Logfile", "x.log", "RTK", "k"));
    ConnectionContext2 ctx = ConnectionContext2.create("jdbc:jdbcodbc:DatabaseName=src;Timeout=5", info);
    JdbcOdbcDriver bridge = new JdbcOdbcDriver();
    bridge.setCDataConnection(ctx);
    // DatabaseName becomes DSN and user and password become UID and PWD, Timeout is lowercased,
    // and Logfile and RTK are left out.
    assertEquals("DSN=src;PWD=p;UID=u;timeout=5;", bridge.buildConnectionString());
    ctx.putProperty("UID", "v");
    ctx.putProperty("DATABASENAME", null);
    // Once UID is set directly and DatabaseName is cleared, the user property is passed through as
    // user=u beside uid=v.
    assertEquals("PWD=p;timeout=5;user=u;uid=v;", bridge.buildConnectionString());
    Properties semicolon = new Properties();
    semicolon.put("password", "a;b}c");
    bridge.setCDataConnection(ConnectionContext2.create("jdbc:jdbcodbc:DSN=src", semicolon));
    // A password containing ; and } is wrapped in braces with each } doubled.
    assertEquals("PWD={a;b}}c};DSN=src;", bridge.buildConnectionString());
    bridge.setCDataConnection(ConnectionContext2.create("jdbc:jdbcodbc:DSN={My;Src};pwd=\"a;b\"", null));
    // Values that arrive already braced or quoted are passed through unchanged.
    assertEquals("DSN={My;Src};pwd=\"a;b\";", bridge.buildConnectionString());
  }

  @Test
  void roundTripThroughTheOdbcDataAccess() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      ConnectionContext2 ctx = ConnectionContext2.create("jdbc:jdbcodbc:" + db.connectionString(), null);
      JdbcOdbcDriver bridge = new JdbcOdbcDriver();
      bridge.setCDataConnection(ctx);
      ctx.setBridge(bridge);
      // SQLite has no SQLBrowseConnect
      assertThrows(SQLException.class, () -> bridge.getPropertyInfo("", new Properties()));

      ConnectionWrapper conn = new ConnectionWrapper(ctx) {
        public void testConnection() {}
        public JDBCClassFactory createClassFactory() { return null; }
      };
      // The anonymous wrapper skips the connection test and the class factory, so only the
      // bridge's own connect is exercised.
      assertTrue(bridge.doConnect(conn, db.connectionString(), new Properties()));
      run(conn, "CREATE TABLE t(id INTEGER, name VARCHAR(20), data BLOB)");
      QueryParameterCollection params = new QueryParameterCollection();
      // Types 4 and 12 are java.sql.Types INTEGER and VARCHAR; the second checks that non-ASCII
      // text survives the round trip.
      params.add(new QueryParameter("@p1", 4, 7));
      params.add(new QueryParameter("@p2", 12, "Grüße Ω"));
      assertEquals(1, run(conn, "INSERT INTO t VALUES(?, ?, x'0102')", params).getRowsAffected());
      run(conn, "INSERT INTO t VALUES(8, NULL, NULL)");

      conn.setAutoCommit(false);
      assertEquals(2, run(conn, "DELETE FROM t").getRowsAffected());
      // The rollback undoes the delete of both rows before autocommit is restored.
      conn.rollback();
      conn.setAutoCommit(true);

      IResultSet rs = run(conn, "SELECT id, name, data FROM t ORDER BY id");
      assertTrue(rs.next());
      assertEquals(List.of(7, "Grüße Ω"), List.of(rs.getValue(0), rs.getValue(1)));
      assertArrayEquals(new byte[] {1, 2}, (byte[]) rs.getValue(2));
      // Asking for type 12 converts the integer column to the string "7".
      assertEquals("7", rs.getValue(0, 12));
      assertTrue(rs.next());
      assertNull(rs.getValue(1));
      assertFalse(rs.next());
      rs.close();

      ColumnInfo[] cols = conn.getColumns(null, null, "t", null);
      assertEquals("name 12", cols[1].getColumnName() + " " + cols[1].getDataType());
      conn.close();
    }
  }

  private static IResultSet run(ConnectionWrapper conn, String sql, QueryParameterCollection... params)
      throws Exception {
    IDataStatement st = conn.createStatement(new SQLQuery(new SqlParser(sql, null, StatementType.UNPARSED), 1));
    return conn.executeQuery(st, params.length == 0 ? null : params[0], 0);
  }
}
