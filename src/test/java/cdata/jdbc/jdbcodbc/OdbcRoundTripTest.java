package cdata.jdbc.jdbcodbc;

import static org.junit.jupiter.api.Assertions.*;

import GarviTia.OdbcTestDb;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;

class OdbcRoundTripTest {
  @Test
  void rowsComeBackWithNullNonAsciiAndLongText() throws Exception {
    String big = "Grüße €𝄞 ".repeat(10240);
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE t(id INTEGER, name TEXT, body TEXT)");
      db.exec("INSERT INTO t VALUES(1, 'Ωmega ü', NULL)");
      assertEquals(1, db.exec("INSERT INTO t VALUES(?, ?, ?)", 2, null, big));
      List<Object[]> rows = db.query("SELECT id, name, body FROM t WHERE id >= ? ORDER BY id", 1);
      assertArrayEquals(new Object[] {1L, "Ωmega ü", null}, rows.get(0));
      assertArrayEquals(new Object[] {2L, null, big}, rows.get(1));
      assertEquals(2, rows.size());
    }
  }

  @Test
  void odbcErrorBecomesSqlExceptionWithState() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      SQLException e = assertThrows(SQLException.class, () -> db.query("SELECT * FROM missing"));
      assertEquals("HY000", e.getSQLState());
      assertEquals(1, e.getErrorCode());
      assertTrue(e.getMessage().contains("no such table: missing"), e.getMessage());
    }
  }
}
