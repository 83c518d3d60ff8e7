/*
 * Queries that call functions the source lacks, such as DAYOFWEEK, are run through the driver, and
 * the tests check both the rows and what the source is actually sent. One shared connection runs
 * real queries over two small tables. The helper statement creates statements through the class
 * factory, and rows flattens a ResultSet. The sent and verdict helpers work on a
 * ConnectionContext2 built from property pairs, so they can inspect how a query is rewritten and
 * how its capability is judged without running it.
 */
package GarviTia;

import static java.sql.ResultSet.*;
import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;

class ClientFunctionPushdownTest {
  /**
   * These are opened once and shared by all tests; no test writes to the tables, so the order of
   * the tests does not matter.
   */
  static OdbcTestDb db;
  static Connection conn;

  @BeforeAll
  static void open() throws Exception {
    db = new OdbcTestDb();
    db.exec("CREATE TABLE t(a INTEGER, d DATE)");
    db.exec("INSERT INTO t VALUES (1, '2024-01-07'), (2, '2024-01-08')");
    db.exec("CREATE TABLE u(b INTEGER)");
    db.exec("INSERT INTO u VALUES (3), (1)");
    conn = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString());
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

  static List<List<Object>> rows(ResultSet rs) throws SQLException {
    List<List<Object>> rows = new ArrayList<>();
    while (rs.next()) {
      List<Object> row = new ArrayList<>();
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        row.add(rs.getObject(i));
      rows.add(row);
    }
    return rows;
  }

  @Test
  void clientFunctionTablelessSelectAndUnionRunFromTheStart() throws Exception {
    // 2024-01-07 is a Sunday and 2024-01-08 is a Monday, so DAYOFWEEK gives 1 and 2, and the alias
    // w survives as the column label.
    ResultSet rs = statement(conn, null).executeQuery("select a, DAYOFWEEK(d) as w from t order by a");
    assertEquals("w", rs.getMetaData().getColumnLabel(2));
    assertEquals(List.of(List.of(1, 1), List.of(2, 2)), rows(rs));
    // One prepared statement is reused for both parameter values, and the function is evaluated on
    // the single matching row each time.
    PreparedStatement ps = statement(conn, "select DAYOFWEEK(d), a from t where a = ?");
    for (int a = 1; a <= 2; a++) {
      ps.setInt(1, a);
      assertEquals(List.of(List.of(a, a)), rows(ps.executeQuery()));
    }
    // With no table the driver computes the expressions itself: 1 + 2 comes back as the double
    // 3.0, and || joins the strings.
    assertEquals(List.of(List.of(3.0, "xy")), rows(statement(conn, null).executeQuery("select 1 + 2, 'x' || 'y'")));
    // a from t gives {1, 2} and b from u gives {3, 1}; UNION drops the repeated 1, leaving 1, 2, 3
    // in order.
    assertEquals(List.of(List.of(1), List.of(2), List.of(3)),
        rows(statement(conn, null).executeQuery("select a from t union select b from u order by 1")));
  }

  @Test
  void whereTheSourceCannotRunIsEvaluatedByDefault() throws Exception {
    // SQLCapabilityCriteria unset is Partial: the driver evaluates the WHERE, not SQLite
    assertEquals(List.of(List.of(1)), rows(statement(conn, null).executeQuery("select a from t where DAYOFWEEK(d) = 1")));
    // b < 3 keeps only 1 from u, so a > ALL keeps only a = 2.
    assertEquals(List.of(List.of(2)), rows(statement(conn, null).executeQuery("select a from t where a > all (select b from u where b < 3)")));
  }

  @Test
  void queryPassthroughSendsTheTextAsWritten() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";QueryPassthrough=true")) {
      // With passthrough the text reaches SQLite unrewritten, so SQLite rejects it and the message
      // names the function it lacks.
      SQLException x = assertThrows(SQLException.class, () -> statement(c, null).executeQuery("select a, DAYOFWEEK(d) as w from t"));
      assertTrue(x.getMessage().contains("DAYOFWEEK"), x.getMessage());
    }
  }

  @Test
  void unknownFunctionsAndTablelessColumnsFail() throws Exception {
    SQLException x = assertThrows(SQLException.class, () -> rows(statement(conn, null).executeQuery("select NOSUCH(a) from t")));
    assertTrue(x.getMessage().contains("NOSUCH"), x.getMessage());
    // An expression with no FROM clause is refused, with a message about the table name.
    x = assertThrows(SQLException.class, () -> statement(conn, null).executeQuery("select a + 1"));
    assertTrue(x.getMessage().contains("table name"), x.getMessage());
  }

  /**
   * Properties come as name, value pairs, so the argument count must be even.
   */
  static ConnectionContext2 context(String... properties) {
    Properties info = new Properties();
    for (int i = 0; i < properties.length; i += 2)
      info.setProperty(properties[i], properties[i + 1]);
    return ConnectionContext2.create("jdbc:jdbcodbc:DSN=x", info);
  }

  static String sent(String sql, String... properties) throws Exception {
    // ForwardingDataAccess rewrites the SELECT into the form the source is sent, then OdbcDialect
    // renders that statement to text.
    SqlParser rewritten = new ForwardingDataAccess(context(properties), null).rewriteSelect(SqlParser.Parse(sql));
    return cdata.sql.SqlBuilder.createBuilder(new OdbcDialect()).build(rewritten.getStatement());
  }

  @Test
  void sourceGetsTheNormalisedQuery() throws Exception {
    // The duplicate column u.a is renamed a1, upper is sent and labelled, and DAYOFWEEK(d) is
    // replaced by a plain fetch of d so the driver can evaluate it.
    assertEquals("SELECT \"t\".\"a\", \"u\".\"a\" AS \"a1\", upper(\"s\") AS \"upper\", \"d\" FROM \"t\" INNER JOIN \"u\" ON \"t\".\"a\" = \"u\".\"b\"",
        sent("select t.a, u.a, upper(s), DAYOFWEEK(d) from t join u on t.a = u.b"));
    // A function of a column needs only that column from the source; a function of a constant
    // needs no column, so the source gets SELECT *.
    assertEquals("SELECT \"d\" FROM \"t\"", sent("select d, DAYOFWEEK(d) + 1 as n from t"));
    assertEquals("SELECT * FROM \"t\"", sent("select DAYOFWEEK('2024-01-09') from t"));
    // With SourceResolvesAliases false the source is sent no aliases.
    assertEquals("SELECT \"a\", \"d\" FROM \"t\"", sent("select a as x, DAYOFWEEK(d) as w from t", "SourceResolvesAliases", "false"));
  }

  static ResultInfo verdict(String sql, String... properties) throws Exception {
    return context(properties).getQueryEvaluation().canExecute(new SQLQuery(SqlParser.Parse(sql), 1)).getResultInfo();
  }

  @Test
  void capabilityVerdicts() throws Exception {
    // With Full the source runs the join, WHERE, GROUP BY, HAVING and ORDER BY whole; with the
    // criteria unset, DAYOFWEEK and the sys_sqlinfo table stay Partial; Partial accepts a plain
    // SELECT but marks one with a WHERE as Partial.
    assertEquals(ResultInfo.Complete, verdict("select t.a, count(*) from t join u on t.a = u.b where t.a > 1 "
        + "group by t.a having count(*) > 1 order by t.a", "SQLCapabilityCriteria", "Full"));
    assertEquals(ResultInfo.Complete, verdict("select t.a, upper('x') from t, u where t.a = u.b", "SQLCapabilityCriteria", "Full"));
    assertEquals(ResultInfo.Partial, verdict("select a, DAYOFWEEK(d) from t"));
    assertEquals(ResultInfo.Partial, verdict("select NAME from sys_sqlinfo"));
    assertEquals(ResultInfo.Complete, verdict("select a from t", "SQLCapabilityCriteria", "Partial"));
    assertEquals(ResultInfo.Partial, verdict("select a from t where a = 1", "SQLCapabilityCriteria", "Partial"));
  }
}
