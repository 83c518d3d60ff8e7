/*
 * Runs SQL through OdbcTestDb to check that long Unicode text comes back whole and that an ODBC
 * error reaches Java as an SQLException carrying its state and native code.
 */
package cdata.jdbc.jdbcodbc;

import static org.junit.jupiter.api.Assertions.*;

import GarviTia.OdbcTestDb;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class OdbcRoundTripTest {
  @Test
  void longTextComesBackWhole() throws Exception {
    // 10240 copies of text with umlauts, the euro sign and a character outside the Basic
    // Multilingual Plane give a large value that mixes two-, three- and four-byte UTF-8
    // characters.
    String big = "Grüße €𝄞 ".repeat(10240);
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE t(body TEXT)");
      assertEquals(1, db.exec("INSERT INTO t VALUES(?)", big));
      assertArrayEquals(new Object[] {big}, db.query("SELECT body FROM t").get(0));
    }
  }

  @Test
  void odbcErrorBecomesSqlExceptionWithState() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      SQLException e = assertThrows(SQLException.class, () -> db.query("SELECT * FROM missing"));
      // The database's own error text is kept inside the exception message.
      assertEquals("HY000", e.getSQLState());
      assertEquals(1, e.getErrorCode());
      assertTrue(e.getMessage().contains("no such table: missing"), e.getMessage());
    }
  }
}
