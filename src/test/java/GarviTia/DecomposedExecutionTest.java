/*
 * The decomposed execution path is compared with SQLite running the same SQL whole. The engine
 * connection uses Partial, so the source is sent per-table queries and the driver joins, filters,
 * groups and sorts the results. The source connection passes text through under Full and gives the
 * expected rows. The sameAsSource helper asserts that the query was not judged Complete and that
 * both connections return the same normalised rows, so a test fails whether pushdown hides the
 * engine or the engine differs from SQL.
 */
package GarviTia;

import static java.sql.ResultSet.*;
import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;

/** The decomposed path from the driver's start: the engine joins, filters, groups and sorts what the source sends per table. */
class DecomposedExecutionTest {
  static OdbcTestDb db;
  /**
   * engine uses Partial so queries are split up; source passes the text to SQLite whole and is the
   * reference.
   */
  static Connection engine, source;

  @BeforeAll
  static void open() throws Exception {
    db = new OdbcTestDb();
    db.exec("CREATE TABLE customers(id INTEGER, name VARCHAR(20))");
    db.exec("INSERT INTO customers VALUES (1, 'ann'), (2, 'bob'), (3, 'cy'), (4, 'dee')");
    db.exec("CREATE TABLE orders(id INTEGER, cid INTEGER, amount INTEGER, d DATE)");
    // Order 7 has cid 9, which matches no customer, so inner joins drop it.
    db.exec("INSERT INTO orders VALUES (1, 1, 10, '2024-01-07'), (2, 1, 20, '2024-01-08'), (3, 2, 7, '2024-01-14'),"
        + " (4, 2, 9, '2024-01-09'), (5, 3, 3, '2024-01-21'), (6, 1, 4, '2024-01-10'), (7, 9, 50, '2024-01-11')");
    engine = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";SQLCapabilityCriteria=Partial");
    // Full: selectListWithoutTablesIsEvaluatedOverTheRestOfTheQuery rewrites with this context and its WHERE pushed whole
    source = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";QueryPassthrough=true;SQLCapabilityCriteria=Full");
  }

  @AfterAll
  static void close() throws Exception {
    engine.close();
    source.close();
    db.close();
  }

  /** The rows of the query on a statement taken behind the licence gate; numbers as BigDecimal. */
  static List<List<Object>> rows(Connection c, String sql) throws SQLException {
    ConnectionWrapper w = (ConnectionWrapper) c;
    try (ResultSet rs = w.createClassFactory().createStatement(w, null, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT).executeQuery(sql)) {
      List<List<Object>> rows = new ArrayList<>();
      while (rs.next()) {
        List<Object> row = new ArrayList<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          Object v = rs.getObject(i);
          // Numbers become BigDecimal with trailing zeros stripped, so an integer 30 from one path
          // and a double 30.0 from the other compare equal; other values compare as strings and
          // nulls stay null.
          row.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v == null ? null : v.toString());
        }
        rows.add(row);
      }
      return rows;
    }
  }

  static ResultInfo verdict(Connection c, String sql) throws Exception {
    return ((ConnectionWrapper) c).context.getQueryEvaluation().canExecute(new SQLQuery(SqlParser.Parse(sql), 1)).getResultInfo();
  }

  /** The engine's rows equal the source's, and the source does not run the query whole (it is decomposed). */
  static void sameAsSource(Connection c, String sql) throws Exception {
    // Requiring a verdict other than Complete makes sure the rows came from the engine path, not
    // from pushdown.
    assertNotEquals(ResultInfo.Complete, verdict(c, sql), sql);
    assertEquals(rows(source, sql), rows(c, sql), sql);
  }

  static List<Object> row(Object... values) {
    List<Object> row = new ArrayList<>();
    for (Object v : values)
      row.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v);
    return row;
  }

  @Test
  void joinWithWhereGroupHavingOrderAndLimitGivesTheSourcesRows() throws Exception {
    String job = "select c.name, count(*), sum(o.amount) from customers c join orders o on o.cid = c.id where o.amount > 5"
        + " group by c.name having count(*) > 1 order by 3 desc limit 2";
    sameAsSource(engine, job);
    // amount > 5 keeps orders 1, 2, 3, 4 and 7; 7 has no customer, so ann has 10 + 20 = 30 and bob
    // has 7 + 9 = 16, both with count 2, ordered by sum descending.
    assertEquals(List.of(row("ann", 2, 30), row("bob", 2, 16)), rows(engine, job));
    ResultSetMetaData labels = ((ConnectionWrapper) engine).createClassFactory()
        .createStatement((ConnectionWrapper) engine, null, TYPE_FORWARD_ONLY, CONCUR_READ_ONLY, HOLD_CURSORS_OVER_COMMIT)
        .executeQuery("select c.name as who, count(*) from customers c join orders o on o.cid = c.id group by c.name").getMetaData();
    assertEquals("who", labels.getColumnLabel(1));
  }

  @Test
  void outerJoinsDistinctOffsetAndEmptyAggregatesFollowSql() throws Exception {
    // joined by hash on the equality: customers without orders come with NULLs; UPPER runs in the SELECT sent for customers
    sameAsSource(engine, "select c.id, upper(c.name), o.amount from customers c left join orders o on o.cid = c.id and o.amount > 8"
        + " where c.id < 4 order by 1, 3");
    // no equality: a nested loop over the kept rows of orders
    sameAsSource(engine, "select c.name, o.id from customers c, orders o where o.amount < c.id * 2 order by o.id, c.name");
    // The distinct cids are 1, 2, 3 and 9; in descending order that is 9, 3, 2, 1, and offset 1
    // with limit 2 leaves 3 and 2.
    sameAsSource(engine, "select distinct cid from orders order by cid desc limit 2 offset 1");
    // No order exceeds 100, so the aggregates run over no rows and must still give one row, as
    // SQLite does.
    sameAsSource(engine, "select count(*), sum(amount), max(d) from orders where amount > 100");
    // RIGHT JOIN is refused, with a message that names it.
    SQLException x = assertThrows(SQLException.class, () -> rows(engine, "select c.id from customers c right join orders o on o.cid = c.id where c.id > 0"));
    assertTrue(x.getMessage().contains("RIGHT"), x.getMessage());
  }

  @Test
  void clientFunctionInWhereIsEvaluatedByTheEngine() throws Exception {
    String sql = "select o.id, c.name from orders o join customers c on c.id = o.cid where DAYOFWEEK(o.d) = 1 order by o.id";
    // Orders 1, 3 and 5 fall on Sundays (2024-01-07, 01-14 and 01-21) and belong to customers 1, 2
    // and 3.
    List<List<Object>> sundays = List.of(row(1, "ann"), row(3, "bob"), row(5, "cy"));
    assertEquals(sundays, rows(engine, sql));
    // NoFormula pushes a WHERE unless it calls a function the source's registry lacks
    try (Connection noFormula = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";SQLCapabilityCriteria=NoFormula")) {
      assertEquals(ResultInfo.Partial, verdict(noFormula, sql));
      assertEquals(ResultInfo.Complete, verdict(noFormula, "select id from orders where amount > 5"));
      assertEquals(sundays, rows(noFormula, sql));
    }
  }

  @Test
  void unionGivesEachRowOnceAndUnionAllEveryRow() throws Exception {
    String union = "select cid from orders where cid < 3 union select id from customers order by 1 desc";
    // cid < 3 gives 1, 1, 2, 2, 1 and customers give 1 to 4; UNION keeps 4, 3, 2, 1, while UNION
    // ALL keeps all 5 + 4 = 9 rows.
    assertEquals(ResultInfo.None, verdict(engine, union));
    assertEquals(List.of(row(4), row(3), row(2), row(1)), rows(engine, union));
    assertEquals(rows(source, union.replace("union", "union all")), rows(engine, union.replace("union", "union all")));
    assertEquals(9, rows(engine, union.replace("union", "union all")).size());
  }

  @Test
  void selectListWithoutTablesIsEvaluatedOverTheRestOfTheQuery() throws Exception {
    ConnectionContext2 context = ((ConnectionWrapper) source).context;
    SqlParser parsed = SqlParser.Parse("select 1 + 2 as three, 'x' as x from customers where id > 2");
    QueryRewriter2 rewriter = new QueryRewriter2(parsed.getSelect(), context, PageConfig.DEFAULT);
    rewriter.applyEvaluation(context.getQueryEvaluation().canExecute(new SQLQuery(parsed, 1)), false);
    // The select list reads no table, so it is placed over a subquery that fetches only id under
    // the WHERE, aliased with a generated name.
    String rewritten = new EmptySelectListRewriter(rewriter).rewrite(null).toString();
    assertTrue(rewritten.matches("SELECT 1 \\+ 2 AS \\[three\\], 'x' AS \\[x\\] FROM \\(SELECT \\[customers\\]\\.\\[id\\] FROM \\[customers\\]"
        + " WHERE \\[id\\] > 2\\) AS \\[mq1234567890\\d+\\]"), rewritten);
    try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString())) {
      sameAsSource(c, "select 1 + 2 as three, 'x' as x from customers where id > 2");
    }
    // a select list that reads a table is not rewritten
    rewriter = new QueryRewriter2(SqlParser.Parse("select id + 1 from customers").getSelect(), context, PageConfig.DEFAULT);
    rewriter.applyEvaluation(context.getQueryEvaluation().canExecute(new SQLQuery(SqlParser.Parse("select id + 1 from customers"), 1)), false);
    // rewrite returns null when the select list reads a table, so the query is left as it was.
    assertNull(new EmptySelectListRewriter(rewriter).rewrite(null));
  }

  @Test
  void minimizeCriteriaKeepsTheRowsOfAnOrWithAnAlwaysTrueSide() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:jdbcodbc:" + db.connectionString() + ";NormalizationOptions=MinimizeCriteria")) {
      // (id = 1 or 1 = 1) is always true, so minimising must keep all four rows rather than narrow
      // them to id 1 or bob.
      assertEquals(List.of(row(1), row(2), row(3), row(4)),
          rows(c, "select id from customers where (id = 1 or 1 = 1) or name = 'bob' order by id"));
    }
  }
}
