/*
 * Checks the rewriters that normalize a parsed SQL statement. Each case parses a string with
 * SqlParser, applies one rewriter in place, and compares the text SqlBuilder prints, which
 * brackets identifiers and writes JOIN as INNER JOIN. The cases turn right joins into left joins,
 * split full joins into a union, flatten nested joins or refuse them, strip or qualify table
 * names, turn OR chains into IN, fold constant conditions, and rewrite NULLIF as CASE.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class NormalizationRewritersTest {

  /**
   * Wraps one rewriting action so each test can pass its rewriter as a lambda that may throw.
   */
  private interface Step {
    void apply(SqlStatement statement) throws Exception;
  }

  /**
   * The step's return value is discarded, so only changes made to the parsed statement itself show
   * up in the output.
   */
  private static String rewrite(String sql, Step step) throws Exception {
    SqlStatement statement = SqlParser.Parse(sql).getStatement();
    step.apply(statement);
    return SqlBuilder.createBuilder().build(statement);
  }

  /**
   * Catalog C and schema S differ from the source names cat and sch, so the output shows which
   * names a mode added.
   */
  private static String tableNames(String sql, int mode) throws Exception {
    return rewrite(sql, s -> new TableNameRewriter(null, mode).setCatalog("C").setSchema("S").rewrite(s, null));
  }

  @Test
  void rightJoinBecomesLeftJoinWithSidesSwapped() throws Exception {
    Step step = s -> new RightJoinRewriter(null, new ArrayList<Exception>()).rewrite(s, null);
    // The two sides are swapped and the ON condition is kept as written.
    assertEquals("SELECT * FROM [b] LEFT JOIN [a] ON [a].[x] = [b].[x]",
        rewrite("SELECT * FROM a RIGHT JOIN b ON a.x = b.x", step));
    // When the right join's left side is a join chain, that chain becomes a parenthesized right
    // side.
    assertEquals("SELECT * FROM [c] LEFT JOIN ([a] INNER JOIN [b] ON [a].[x] = [b].[x]) ON [b].[y] = [c].[y]",
        rewrite("SELECT * FROM a JOIN b ON a.x = b.x RIGHT JOIN c ON b.y = c.y", step));
    // Right joins inside a derived table and an IN subquery are rewritten too, and OUTER is kept.
    assertEquals("SELECT * FROM (SELECT [a].[x] FROM [b] LEFT OUTER JOIN [a] ON [a].[x] = [b].[x]) AS [q]"
        + " WHERE [q].[x] IN (SELECT [x] FROM [d] LEFT JOIN [c] ON [c].[x] = [d].[x])",
        rewrite("SELECT * FROM (SELECT a.x FROM a RIGHT OUTER JOIN b ON a.x = b.x) q"
            + " WHERE q.x IN (SELECT x FROM c RIGHT JOIN d ON c.x = d.x)", step));
  }

  @Test
  void fullJoinBecomesUnionOfLeftAndRightCopies() throws Exception {
    Step step = s -> new SelectUnionRewriter(null, null).rewrite(s, null);
    // Each copy keeps the WHERE and ORDER BY, one with LEFT and one with RIGHT JOIN, and the UNION
    // drops rows that both copies produce.
    assertEquals("SELECT [q0].* FROM ((SELECT [a].[x], [b].[y] FROM [a] LEFT JOIN [b] ON [a].[x] = [b].[x]"
        + " WHERE [a].[x] > 1 ORDER BY [a].[x] ASC) UNION (SELECT [a].[x], [b].[y] FROM [a] RIGHT JOIN [b]"
        + " ON [a].[x] = [b].[x] WHERE [a].[x] > 1 ORDER BY [a].[x] ASC)) AS [q0]",
        rewrite("SELECT a.x, b.y FROM a FULL JOIN b ON a.x = b.x WHERE a.x > 1 ORDER BY a.x", step));
    // every table of the chain is joined once in each copy
    assertEquals("SELECT [q0].* FROM (SELECT * FROM [a] LEFT JOIN [b] ON [a].[x] = [b].[x] INNER JOIN [c]"
        + " ON [c].[y] = [b].[y] UNION SELECT * FROM [a] RIGHT JOIN [b] ON [a].[x] = [b].[x] INNER JOIN [c]"
        + " ON [c].[y] = [b].[y]) AS [q0]",
        rewrite("SELECT * FROM a FULL JOIN b ON a.x = b.x JOIN c ON c.y = b.y", step));
  }

  @Test
  void nestedJoinsAreFlattenedWhereTheResultStaysTheSame() throws Exception {
    Step step = s -> new NestedJoinNormalizer(null, new ArrayList<Exception>()).rewrite(s, null);
    String flat = "SELECT * FROM [a] INNER JOIN [b] ON [a].[x] = [b].[x] INNER JOIN [c] ON [b].[y] = [c].[y]";
    // Inner joins give the same rows however they are grouped, so both nestings flatten to the
    // same chain, and so does a left join chain nested on its left side.
    assertEquals(flat, rewrite("SELECT * FROM (a JOIN b ON a.x = b.x) JOIN c ON b.y = c.y", step));
    assertEquals(flat, rewrite("SELECT * FROM a JOIN (b JOIN c ON b.y = c.y) ON a.x = b.x", step));
    assertEquals("SELECT * FROM [a] LEFT JOIN [b] ON [a].[x] = [b].[x] LEFT JOIN [c] ON [b].[y] = [c].[y]",
        rewrite("SELECT * FROM (a LEFT JOIN b ON a.x = b.x) LEFT JOIN c ON b.y = c.y", step));
    // An inner join nested on a left join's right side would keep fewer rows if flattened, so it
    // is refused with this message prefix.
    SqlException refused = assertThrows(SqlException.class,
        () -> rewrite("SELECT * FROM a LEFT JOIN (b JOIN c ON b.y = c.y) ON a.x = b.x", step));
    assertTrue(refused.getMessage().startsWith("Normalization is not supported"));
  }

  @Test
  void tableNamesAreStrippedOrQualified() throws Exception {
    String sql = "SELECT cat.sch.t.x FROM cat.sch.t JOIN sch.u ON cat.sch.t.x = sch.u.x WHERE cat.sch.t.x = 1";
    // MODE_STRIP_ALL drops catalog and schema from table and column references alike, and the
    // UPDATE case shows it also applies outside SELECT.
    assertEquals("SELECT [t].[x] FROM [t] INNER JOIN [u] ON [t].[x] = [u].[x] WHERE [t].[x] = 1",
        tableNames(sql, TableNameRewriter.MODE_STRIP_ALL));
    assertEquals("UPDATE [t] SET [x] = 1", tableNames("UPDATE cat.sch.t SET x = 1", TableNameRewriter.MODE_STRIP_ALL));
    // STRIP_CATALOG keeps the schema; QUALIFY_ALL completes every name with C and S;
    // REPLACE_SCHEMA rewrites only names that had a schema; QUALIFY_SOURCE adds S only to
    // unqualified names. Column references stay untouched in all of them.
    assertEquals("SELECT [x] FROM [sch].[t] INNER JOIN [sch].[u] ON [x] = [y]",
        tableNames("SELECT x FROM cat.sch.t JOIN sch.u ON x = y", TableNameRewriter.MODE_STRIP_CATALOG));
    assertEquals("SELECT [x] FROM [C].[S].[t] INNER JOIN [C].[sch].[u] ON [x] = [y]",
        tableNames("SELECT x FROM t JOIN sch.u ON x = y", TableNameRewriter.MODE_QUALIFY_ALL));
    assertEquals("SELECT [x] FROM [t] INNER JOIN [C].[S].[u] ON [x] = [y]",
        tableNames("SELECT x FROM t JOIN sch.u ON x = y", TableNameRewriter.MODE_REPLACE_SCHEMA));
    assertEquals("SELECT [x] FROM [S].[t] INNER JOIN [sch].[u] ON [x] = [y]",
        tableNames("SELECT x FROM t JOIN sch.u ON x = y", TableNameRewriter.MODE_QUALIFY_SOURCE));
  }

  @Test
  void orChainsOnOneColumnBecomeIn() throws Exception {
    Step step = s -> new InClauseNormalizer(null, new ArrayList<Exception>()).normalize(s);
    // Three equalities on a become one IN list, with the ? parameter printed as @p1.
    assertEquals("SELECT [a] FROM [t] WHERE [a] IN (1, 2, @p1)",
        rewrite("SELECT a FROM t WHERE a = 1 OR a = 2 OR a = ?", step));
    // The OR on u.b inside ON becomes IN, while the WHERE's OR spans two columns and stays as it
    // is.
    assertEquals("SELECT [a] FROM [t] INNER JOIN [u] ON [t].[a] = [u].[a] AND [u].[b] IN ('x', 'y') WHERE [b] = 1 OR [c] = 2",
        rewrite("SELECT a FROM t JOIN u ON t.a = u.a AND (u.b = 'x' OR u.b = 'y') WHERE b = 1 OR c = 2", step));
  }

  @Test
  void conditionSimplifierFoldsConstants() throws Exception {
    Step step = s -> new ConditionSimplifier().modify(new SqlParser(s));
    // 1 = 1 AND x and 1 = 0 OR x reduce to x, 1 = 1 OR x removes the WHERE, and NOT (1 = 1) AND x
    // leaves WHERE 1 = 0.
    assertEquals("SELECT [a] FROM [t] WHERE [a] = 2", rewrite("SELECT a FROM t WHERE 1 = 1 AND a = 2", step));
    assertEquals("SELECT [a] FROM [t] WHERE [a] = 2", rewrite("SELECT a FROM t WHERE 1 = 0 OR a = 2", step));
    assertEquals("SELECT [a] FROM [t]", rewrite("SELECT a FROM t WHERE 1 = 1 OR a = 2", step));
    assertEquals("SELECT [a] FROM [t] WHERE 1 = 0", rewrite("SELECT a FROM t WHERE NOT (1 = 1) AND a = 2", step));
  }

  @Test
  void nullIfBecomesCase() throws Exception {
    SqlStatement statement = SqlParser.Parse("SELECT NULLIF(a, 0) AS n, COALESCE(a, 1) FROM t").getStatement();
    NullIfRewriter rule = new NullIfRewriter();
    SqlColumn nullIf = statement.getColumns().get(0);
    // Only the NULLIF column matches; COALESCE does not.
    assertTrue(rule.isMatch(nullIf));
    assertFalse(rule.isMatch(statement.getColumns().get(1)));
    SqlColumn rewritten = (SqlColumn) rule.rewrite(nullIf);
    assertEquals("CASE WHEN [a] = 0 THEN NULL ELSE [a] END", SqlBuilder.createBuilder().buildExpr(rewritten));
    // The rewritten CASE keeps the original column's alias.
    assertEquals("n", rewritten.getAlias());
  }
}
