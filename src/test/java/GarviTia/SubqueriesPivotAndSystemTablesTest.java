/*
 * Runs SQL through the jdbcodbc driver on an OdbcTestDb in three ways: engine with default
 * settings, partial with SQLCapabilityCriteria=Partial, and source with QueryPassthrough=true.
 * Most checks compare partial's rows with the passthrough rows, using the row, rows and verdict
 * helpers from DecomposedExecutionTest. The connections and tables are shared by all tests and
 * opened once. Only the UPDATE test changes data, and only in w and v.
 */
package GarviTia;

import static GarviTia.DecomposedExecutionTest.row;
import static GarviTia.DecomposedExecutionTest.rows;
import static GarviTia.DecomposedExecutionTest.verdict;
import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ResultInfo;
import java.lang.reflect.Field;
import java.sql.*;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.*;

/** Subqueries, PIVOT, UPDATEs whose values come from other rows, and sys_sqlinfo, from the driver's start. */
class SubqueriesPivotAndSystemTablesTest {
  /**
   * These fields are set in open and closed in close, so every test uses the same three
   * connections.
   */
  static OdbcTestDb db;
  static Connection engine, partial, source;

  @BeforeAll
  static void open() throws Exception {
    db = new OdbcTestDb();
    // t, w and v start identical, so an update applied to w and to v can be compared row for row.
    for (String table : new String[] {"t", "w", "v"}) {
      db.exec("CREATE TABLE " + table + "(a INTEGER, b INTEGER, c VARCHAR(10))");
      db.exec("INSERT INTO " + table + " VALUES (1, 10, 'x'), (2, 20, 'y'), (3, 30, 'z')");
    }
    db.exec("CREATE TABLE u(a INTEGER, b INTEGER, x INTEGER)");
    // u has two rows for a = 1 (x 5 and 7), so max and min differ. Its a = 2 row has b = 99, which
    // no row of t matches.
    db.exec("INSERT INTO u VALUES (1, 10, 5), (1, 11, 7), (2, 99, 8), (3, 30, 1)");
    engine = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString());
    partial = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";SQLCapabilityCriteria=Partial");
    source = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";QueryPassthrough=true");
  }

  @AfterAll
  static void close() throws Exception {
    engine.close();
    partial.close();
    source.close();
    db.close();
  }

  static void sameAsSource(String sql) throws Exception {
    // The partial connection must not give the Complete verdict, and its rows must match those of
    // passthrough.
    assertNotEquals(ResultInfo.Complete, verdict(partial, sql), sql);
    assertEquals(rows(source, sql), rows(partial, sql), sql);
  }

  @Test
  void sysSqlInfoDescribesTheConnectionThroughTheEngine() throws Exception {
    String job = "select NAME, VALUE from sys_sqlinfo where NAME like 'SUPPORTS%'";
    // On the engine connection, sys_sqlinfo gives the Partial verdict and lists the four SUPPORTS
    // rows in this order.
    assertEquals(ResultInfo.Partial, verdict(engine, job));
    assertEquals(List.of(row("SUPPORTS_MULTIPLE_SCHEMAS", "NO"), row("SUPPORTS_MULTIPLE_CATALOGS", "NO"), row("SUPPORTSENHANCEDSQL", "true"),
        row("SUPPORTS_BATCH_OPERATIONS", "NO")), rows(engine, job));
    try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";StringFunctions= left , substring")) {
      // The StringFunctions value is trimmed, upper-cased and joined with commas.
      assertEquals(List.of(row("LEFT,SUBSTRING")), rows(c, "select s.VALUE from sys_sqlinfo s where s.NAME = 'STRING_FUNCTIONS'"));
    }
  }

  @Test
  void inExistsAndScalarSubqueriesFollowSql() throws Exception {
    String job = "select * from t where (a, b) in (select a, b from u) order by a";
    // (2, 20) drops out because u's a = 2 row has b = 99.
    assertEquals(List.of(row(1, 10, "x"), row(3, 30, "z")), rows(partial, job));
    sameAsSource(job);
    // a NULL among the rows leaves IN unknown where nothing matches, and NOT IN unknown for every row
    sameAsSource("select a from t where a in (select case when x = 1 then null else a end from u) order by a");
    sameAsSource("select a from t where a not in (select case when x = 1 then null else a end from u)");
    sameAsSource("select a, (select max(x) from u where u.a = t.a) m from t where not exists (select 1 from u where u.a = t.a and u.x < 2) order by a");
    // For a = 1 there are no rows with u.a < 1, so ALL holds. For a = 2, 20 is not above 21 (7 *
    // 3). For a = 3, 30 is above 15, 21 and 24.
    assertEquals(List.of(row(1), row(3)), rows(partial, "select a from t where b > all (select x * 3 from u where u.a < t.a) order by a"));
  }

  @Test
  void subqueriesOfTheWrongShapeFailCleanly() {
    // A row-value IN against a subquery with three columns fails, naming the column count.
    SQLException x = assertThrows(SQLException.class, () -> rows(partial, "select * from t where (a, b) in (select a, b, x from u where x > 0)"));
    assertTrue(x.getMessage().contains("returns 3 columns"), x.getMessage());
    // A scalar subquery that returns several rows fails instead of picking one.
    x = assertThrows(SQLException.class, () -> rows(partial, "select a from t where b = (select x from u) and a > 0"));
    assertTrue(x.getMessage().contains("more than one row"), x.getMessage());
  }

  @Test
  void updateTakesEachRowsValueFromItsSubqueryOrJoin() throws Exception {
    // %1$s reuses the first argument, so the table name appears both as the target and in the
    // correlation.
    String job = "update %s set b = (select max(x) from u where u.a = %1$s.a)";
    assertEquals(3, statement(engine).executeUpdate(String.format(job, "w")));
    assertEquals(3, statement(source).executeUpdate(String.format(job, "v")));
    assertEquals(rows(source, "select * from v"), rows(source, "select * from w"));
    // Each row takes the max x for its a: 1 gives 7, 2 gives 8 and 3 gives 1.
    assertEquals(List.of(row(1, 7, "x"), row(2, 8, "y"), row(3, 1, "z")), rows(source, "select * from w"));
    // Only u's row with x = 8 matches, at a = 2, and its b of 99 is stored in the VARCHAR c as
    // "99".
    assertEquals(1, statement(partial).executeUpdate("update w set c = u.b from w join u on u.a = w.a where u.x = 8"));
    // Only a = 1 passes the WHERE, and it takes the min x, 5.
    assertEquals(1, statement(partial).executeUpdate("update w set b = (select min(x) from u where u.a = w.a) where a < 2"));
    assertEquals(List.of(row(1, 5, "x"), row(2, 8, "99"), row(3, 1, "z")), rows(source, "select * from w order by a"));
  }

  static Statement statement(Connection c) throws SQLException {
    // The connection must be a ConnectionWrapper. The statement is made through its class factory
    // as forward-only, read-only and holdable.
    ConnectionWrapper w = (ConnectionWrapper) c;
    return w.createClassFactory().createStatement(w, null, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
  }

  @Test
  void pivotGivesAColumnPerPivotValue() throws Exception {
    String job = "select * from u pivot (sum(x) for a in ([1], [2], [3])) p order by b";
    // b is the one column left outside the pivot, so each b value is a row. For example, b = 99
    // has only a = 2, which gives 8 in the second pivot column.
    assertEquals(List.of(row(10, 5, null, null), row(11, 7, null, null), row(30, null, null, 1), row(99, null, 8, null)), rows(engine, job));
    // The count pivot, filtered on b > 10, is checked against CASE counts grouped on the
    // passthrough connection.
    assertEquals(rows(source, "select b, count(case when a = 1 then x end), count(case when a = 3 then x end) from u where b > 10 group by b"),
        rows(engine, "select p.b, p.[1], p.[3] from u pivot (count(x) for a in ([1], [3])) p where p.b > 10"));
  }

  @Test
  void pivotOfADerivedTableLeavesNoSourceCursorOpen() throws Exception {
    // x pairs with u's a = 1 rows, x 5 and 7, summing to 12. z pairs with a = 3, x = 1. No other
    // column remains, so there is a single row.
    String job = "select * from (select t.c, u.x from t join u on u.a = t.a) s pivot (sum(x) for c in ([x], [z]))";
    try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString())) {
      try (Statement s = statement(c); ResultSet rs = s.executeQuery(job)) {
        assertTrue(rs.next());
        assertEquals(List.of(12, 1), List.of(rs.getInt(1), rs.getInt(2)));
      }
      // the schema read for the pivot's columns is closed too: the connection holds no ODBC statement
      Field open = ConnectionWrapper.class.getDeclaredField("statements");
      open.setAccessible(true);
      assertEquals(Set.of(), open.get(c));
    }
  }
}
