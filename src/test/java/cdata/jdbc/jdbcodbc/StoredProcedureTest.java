package cdata.jdbc.jdbcodbc;

import static cdata.jdbc.jdbcodbc.ProgramStartTest.statement;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Stored procedures on a MariaDB server the test starts (mariadb-install-db, mariadbd) and stops. */
class StoredProcedureTest {
  static Process server;
  static Connection conn;

  static String binary(String name) {
    for (String dir : (System.getenv("PATH") + File.pathSeparator + "/usr/sbin").split(File.pathSeparator))
      if (Files.isExecutable(Path.of(dir, name)))
        return Path.of(dir, name).toString();
    throw new IllegalStateException(name + " is not installed");
  }

  @BeforeAll
  static void startServer(@TempDir Path dir) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    String data = "--datadir=" + dir.resolve("data");
    Process install = new ProcessBuilder(binary("mariadb-install-db"), "--no-defaults", "--user=root", data)
        .redirectErrorStream(true).redirectOutput(dir.resolve("install.log").toFile()).start();
    assertEquals(0, install.waitFor(), () -> "mariadb-install-db failed, see " + dir.resolve("install.log"));
    // ANSI_QUOTES: the driver sends the statements it parses with double-quoted names.
    server = new ProcessBuilder(binary("mariadbd"), "--no-defaults", "--user=root", data, "--skip-grant-tables",
        "--sql-mode=ANSI_QUOTES", "--bind-address=127.0.0.1", "--port=" + port, "--socket=" + dir.resolve("sock"),
        "--pid-file=" + dir.resolve("pid")).redirectErrorStream(true)
        .redirectOutput(dir.resolve("server.log").toFile()).start();
    String url = "jdbc:jdbcodbc:DRIVER={MariaDB Unicode};SERVER=127.0.0.1;PORT=" + port + ";UID=root;DATABASE=mysql";
    for (int tries = 0; conn == null; tries++)
      try {
        conn = DriverManager.getConnection(url);
      } catch (SQLException notYet) {
        if (tries == 100 || !server.isAlive())
          throw notYet;
        Thread.sleep(200);
      }
    try (Connection setup = DriverManager.getConnection(url + ";QueryPassthrough=true")) {
      for (String sql : new String[] {"CREATE DATABASE shop",
          "CREATE TABLE shop.item(k INT PRIMARY KEY, price INT) SELECT 1 k, 10 price UNION SELECT 2, 20 UNION SELECT 3, 30",
          "CREATE PROCEDURE shop.bump(IN k INT, INOUT delta INT, OUT new_total INT) BEGIN "
              + "UPDATE shop.item SET price = price + delta WHERE item.k = k; "
              + "SELECT price INTO new_total FROM shop.item WHERE item.k = k; SET delta = delta * 2; END"})
        statement(setup, null).execute(sql);
    }
    statement(conn, null).execute("USE shop");
  }

  @AfterAll
  static void stopServer() throws Exception {
    if (server != null) {
      server.destroy();
      server.waitFor();
    }
    if (conn != null) {
      // a connection whose server is gone is not valid
      assertFalse(conn.isValid(1));
      conn.close();
    }
  }

  static CallableStatement bump(int k, int delta) throws SQLException {
    CallableStatement call = statement(conn, "{call bump(?, ?, ?)}");
    call.setInt(1, k);
    call.setInt(2, delta);
    call.registerOutParameter(2, Types.INTEGER);
    call.registerOutParameter(3, Types.INTEGER);
    call.execute();
    return call;
  }

  @Test
  void aCallGivesTheInOutAndOutValuesTheSourceWrote() throws Exception {
    CallableStatement call = bump(1, 5);
    assertEquals(10, call.getInt(2));
    assertEquals(15, call.getObject(3));
    call.setInt(1, 2);
    call.setInt(2, 7);
    call.execute();
    assertEquals(14, call.getInt(2));
    assertEquals(27, call.getInt(3));
    // the value set stays in force: the second run sends 7 again, not the 14 the first wrote
    call.execute();
    assertEquals(14, call.getInt(2));
    assertEquals(34, call.getInt(3));
    // the search string escape takes the underscore as it is
    ResultSet param = conn.getMetaData().getProcedureColumns(null, null, "bump", "new" + conn.getMetaData().getSearchStringEscape() + "_total");
    assertTrue(param.next());
    assertEquals(DatabaseMetaData.procedureColumnOut, param.getInt("COLUMN_TYPE"));
    assertFalse(param.next());
    // named parameters bind to the procedure's own, whatever the order they are given in
    CallableStatement named = statement(conn, "{call bump(?, ?, ?)}");
    named.registerOutParameter("new_total", Types.INTEGER);
    named.setInt("delta", 1);
    named.registerOutParameter("delta", Types.INTEGER);
    named.setInt("k", 1);
    named.execute();
    assertEquals(2, named.getInt("delta"));
    assertEquals(16, named.getInt("new_total"));
  }

  @Test
  void theConnectionServesStatementsAfterACallAndReportsTheSourcesErrors() throws Exception {
    bump(3, 1);
    ResultSet rs = statement(conn, null).executeQuery("SELECT price FROM item WHERE k = 3");
    assertTrue(rs.next());
    assertEquals(31, rs.getInt(1));
    // an UPSERT of a row the table holds unchanged counts it, though the source counts no row changed
    Statement batch = statement(conn, null);
    for (int run = 0; run < 2; run++) {
      batch.addBatch("upsert into item(k, price) values(9, 90)");
      assertArrayEquals(new int[] {1}, batch.executeBatch());
    }
    CallableStatement call = statement(conn, "{call nosuch(?)}");
    call.setInt(1, 1);
    SQLException e = assertThrows(SQLException.class, call::execute);
    assertTrue(e.getMessage().endsWith("PROCEDURE shop.nosuch does not exist"), e.getMessage());
  }
}
