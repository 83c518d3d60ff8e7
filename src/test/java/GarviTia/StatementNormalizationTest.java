/*
 * Checks the statement normalization options one by one: it parses SQL, runs normalize with the
 * named options against fixed metadata, and rebuilds the text with SqlBuilder, which brackets
 * every identifier. Only tables a and b have columns, so options that need columns leave other
 * tables alone. Two further tests show that a failing option still lets the others change the
 * statement, and that the provider path strips catalog and schema before it reads columns.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOption;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;
import java.lang.reflect.Proxy;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class StatementNormalizationTest {

  /** Tables a (id key, x) and b (id key, y, x); other tables are unknown. */
  private static final IDataMetadata METADATA = new IDataMetadata() {
    @Override
    public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) {
      // The table match ignores case. Unknown tables give null rather than an empty array, and
      // getViewMetadata reports no views.
      return table.equalsIgnoreCase("a") ? columns("id", "x") : table.equalsIgnoreCase("b") ? columns("id", "y", "x") : null;
    }

    @Override
    public TableInfo[] getViewMetadata(String catalog, String schema, String table) {
      return new TableInfo[0];
    }
  };

  private static ColumnInfo[] columns(String... names) {
    ColumnInfo[] columns = new ColumnInfo[names.length];
    for (int i = 0; i < names.length; i++)
      columns[i] = new ColumnInfo(i, null, null, "t", names[i], Types.VARCHAR, 10, 0, 0, false, false, false, true, false, i == 0, false, null, null, null);
    return columns;
  }

  /**
   * normalize changes the parsed statement in place, so the build must read parser.getStatement()
   * after it. Option names are passed as strings to buildNormalizationOption.
   */
  private static String normalize(String sql, String... options) throws Exception {
    SqlParser parser = SqlParser.Parse(sql);
    parser.normalize(NormalizationOption.buildNormalizationOption(options), METADATA);
    return SqlBuilder.createBuilder().build(parser.getStatement());
  }

  @Test
  void joinsAreMadeExplicitAndSubqueriesJoined() throws Exception {
    // The join equality moves into the ON of an INNER JOIN, and the other condition stays in
    // WHERE.
    assertEquals("SELECT [a].[x] FROM [a] INNER JOIN [b] ON [a].[id] = [b].[id] WHERE [b].[y] > 1",
        normalize("SELECT a.x FROM a, b WHERE a.id = b.id AND b.y > 1", "ImplicitCommaJoin"));
    // The ON lists every column the two tables share in the metadata, id and x, in a's order.
    assertEquals("SELECT [b].[y] FROM [a] INNER JOIN [b] ON [a].[id] = [b].[id] AND [a].[x] = [b].[x]",
        normalize("SELECT b.y FROM a NATURAL JOIN b", "ImplicitNaturalJoin"));
    // * gives the shared columns once only through NATURAL JOIN
    assertEquals("SELECT * FROM [a] NATURAL JOIN [b]", normalize("SELECT * FROM a NATURAL JOIN b", "ImplicitNaturalJoin"));
    // Only the equality stays in ON, and the comparison between columns moves to WHERE.
    assertEquals("SELECT * FROM [a] INNER JOIN [b] ON [a].[id] = [b].[id] WHERE [b].[y] > [a].[x]",
        normalize("SELECT * FROM a JOIN b ON a.id = b.id AND b.y > a.x", "EquiInnerJoin"));
    assertEquals("SELECT * FROM [a] INNER JOIN [b] ON [a].[id] = [b].[id] WHERE [b].[y] = 1",
        normalize("SELECT * FROM a JOIN b ON a.id = b.id AND b.y = 1", "CriteriaInJoin"));
    // EXISTS becomes a LEFT SEMI JOIN whose ON holds the subquery's predicates, with the bare b
    // qualified as u's column. NOT EXISTS becomes a LEFT JOIN filtered by the correlated column IS
    // NULL.
    assertEquals("SELECT [x] FROM [t] LEFT SEMI JOIN [u] ON [u].[a] = [t].[x] AND [u].[b] = 2 LEFT JOIN [v] ON [v].[k] = [t].[k]"
        + " WHERE [v].[k] IS NULL",
        normalize("SELECT x FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.a = t.x AND b = 2)"
            + " AND NOT EXISTS (SELECT * FROM v WHERE v.k = t.k)", "SemiAntiJoinEXISTS"));
    // the joined table's columns would join the *
    assertEquals("SELECT * FROM [t] WHERE NOT (EXISTS (SELECT * FROM [v] WHERE [v].[k] = [t].[k]))",
        normalize("SELECT * FROM t WHERE NOT EXISTS (SELECT * FROM v WHERE v.k = t.k)", "SemiAntiJoinEXISTS"));
    // an aggregate's query gives a row whatever it matches, so its EXISTS stays
    assertEquals("SELECT [x] FROM [t] WHERE EXISTS (SELECT STDEV([u].[a]) FROM [u] WHERE [u].[a] = [t].[x])",
        normalize("SELECT x FROM t WHERE EXISTS (SELECT STDEV(u.a) FROM u WHERE u.a = t.x)", "SemiAntiJoinEXISTS"));
    // IN becomes a semi join, while NOT IN is left as it was.
    assertEquals("SELECT [x] FROM [t] LEFT SEMI JOIN [u] ON [x] = [u].[a] WHERE [y] NOT IN (SELECT [c] FROM [w])",
        normalize("SELECT x FROM t WHERE x IN (SELECT a FROM u) AND y NOT IN (SELECT c FROM w)", "SemiAntiJoinIN"));
    // The WITH table is written out in full at each place it is used.
    assertEquals("SELECT [k] FROM (SELECT [a] AS [k] FROM [t]) AS [c] WHERE [k] IN (SELECT [k] FROM (SELECT [a] AS [k] FROM [t]) AS [c])",
        normalize("WITH c (k) AS (SELECT a FROM t) SELECT k FROM c WHERE k IN (SELECT k FROM c)", "TableExprWithQuery"));
  }

  @Test
  void aliasesAreGivenMadeUniqueAndResolved() throws Exception {
    // Unnamed expressions get EXPR or the aggregate's name. A repeat gets a number, so the second
    // constant becomes EXPR1.
    assertEquals("SELECT [x] + 1 AS [EXPR], COUNT(*) AS [COUNT], 2 AS [EXPR1] FROM [t]",
        normalize("SELECT x + 1, COUNT(*), 2 FROM t", "AnonymousAlias", "FormulaAlias"));
    // b.x would duplicate x, and x1 is already an explicit alias, so it becomes x2.
    assertEquals("SELECT [a].[x], [b].[x] AS [x2], [b].[y] AS [x1] FROM [a], [b]",
        normalize("SELECT a.x, b.x, b.y AS x1 FROM a, b", "FixUniqueAlias"));
    // Every column gets an alias, and the second x becomes x1.
    assertEquals("SELECT [x] AS [x], [y] AS [x1] FROM [t]", normalize("SELECT x, y AS x FROM t", "UniqueAlias"));
    // GROUP BY n is replaced by its expression, and ORDER BY COUNT(*) is replaced by its alias c.
    assertEquals("SELECT [x] + 1 AS [n], COUNT(*) AS [c] FROM [t] GROUP BY [x] + 1 ORDER BY [c] DESC",
        normalize("SELECT x + 1 AS n, COUNT(*) AS c FROM t GROUP BY n ORDER BY COUNT(*) DESC", "ReplaceAliasInGroupBy", "ReplaceByAliasInOrderBy"));
    // The inlined alias gets parentheses so that precedence holds: n * 2 becomes ([x] + 1) * 2.
    assertEquals("SELECT [x] + 1 AS [n], ([x] + 1) * 2 AS [m] FROM [t]", normalize("SELECT x + 1 AS n, n * 2 AS m FROM t", "ReplaceAliasInProjection"));
    // Both sch.t and t are rewritten to the alias a.
    assertEquals("SELECT [a].[x] FROM [sch].[t] AS [a] WHERE [a].[y] = 1",
        normalize("SELECT sch.t.x FROM sch.t AS a WHERE t.y = 1", "ResolveTableAlias"));
    // Unnamed derived tables get q and then q1.
    assertEquals("SELECT * FROM (SELECT 1 AS [v]) AS [q] INNER JOIN (SELECT 2 AS [w]) AS [q1] ON 1 = 1",
        normalize("SELECT * FROM (SELECT 1 AS v) JOIN (SELECT 2 AS w) ON 1 = 1", "AppendNestedQueryTableName"));
  }

  @Test
  void criteriaAreRewrittenKeepingTheirRows() throws Exception {
    // NOT is pushed inward by De Morgan, so a = 1 becomes a <> 1 and b < 2 becomes b >= 2. NOT c
    // IN becomes NOT IN, while NOT EXISTS is only wrapped.
    assertEquals("SELECT [x] FROM [t] WHERE ([a] <> 1 OR [b] >= 2) AND [c] NOT IN (1, 2) AND NOT (EXISTS (SELECT 1 FROM [u]))",
        normalize("SELECT x FROM t WHERE NOT (a = 1 AND b < 2) AND NOT c IN (1, 2) AND NOT EXISTS (SELECT 1 FROM u)", "CriteriaWithNot"));
    // The always-true 1 = 1 is dropped. Literals move to the right, flipping the operator, so 5 <
    // y becomes y > 5.
    assertEquals("SELECT [x] FROM [t] WHERE [y] > 5 AND [x] = 2", normalize("SELECT x FROM t WHERE 1 = 1 AND 5 < y AND 2 = x", "PredictTrue", "Criteria"));
    // A subquery with = becomes IN, and a subquery on the left of < becomes x > ANY. The one under
    // NOT stays as it was.
    assertEquals("SELECT [x] FROM [t] WHERE [x] IN (SELECT max([y]) FROM [u]) AND [x] > ANY (SELECT min([y]) FROM [u])"
        + " AND NOT ([x] = (SELECT 1))",
        normalize("SELECT x FROM t WHERE x = (SELECT max(y) FROM u) AND (SELECT min(y) FROM u) < x AND NOT x = (SELECT 1)",
            "CriteriaWithSubQuery"));
    // The false 1 = 0 drops out of the OR, and the equalities on x merge into one IN list.
    assertEquals("SELECT [x] FROM [t] WHERE [x] IN (1, 2)", normalize("SELECT x FROM t WHERE 1 = 0 OR x = 1 OR x = 2",
        "MinimizeCriteria", "ReplaceOrLogicalOperatorWithInClause"));
  }

  @Test
  void functionsAreSubstitutedAndFlattened() throws Exception {
    // Both || chains and nested CONCAT calls become a single CONCAT, and % becomes MOD.
    assertEquals("SELECT CONCAT([a], [b], [c]) AS [s], MOD([x], 2) FROM [t] WHERE CONCAT([a], [b], [d]) = 'x'",
        normalize("SELECT a || b || c AS s, x % 2 FROM t WHERE CONCAT(CONCAT(a, b), d) = 'x'", "ConcatFlatten", "OperationExpression"));
    // NULLIF becomes a CASE, UCASE becomes UPPER and IFNULL becomes COALESCE.
    assertEquals("SELECT CASE WHEN [x] = 0 THEN NULL ELSE [x] END AS [n], UPPER([y]), COALESCE([z], 1) FROM [t]",
        normalize("SELECT NULLIF(x, 0) AS n, UCASE(y), IFNULL(z, 1) FROM t", "FunctionSubstitute", "CoreFunctionSubstitute"));
    // COUNT(DISTINCT) becomes a plain COUNT over a DISTINCT derived table q. That table carries
    // the WHERE and the grouping column.
    assertEquals("SELECT [g], COUNT([x]) AS [n] FROM (SELECT DISTINCT [g], [t].[x] FROM [t] WHERE [y] > 1) AS [q] GROUP BY [g]",
        normalize("SELECT g, COUNT(DISTINCT t.x) AS n FROM t WHERE y > 1 GROUP BY g", "Count_Distinct"));
  }

  @Test
  void projectionsAreExpandedAndSimplified() throws Exception {
    // Columns come out per table in metadata order, so the shared id and x appear once for each
    // table.
    assertEquals("SELECT [a].[id], [a].[x], [b].[id], [b].[y], [b].[x] FROM [a] INNER JOIN [b] ON [a].[id] = [b].[id]",
        normalize("SELECT * FROM a JOIN b ON a.id = b.id", "ExpandAsterisk"));
    // zz has no metadata, so the asterisk stays.
    assertEquals("SELECT * FROM [zz]", normalize("SELECT * FROM zz", "ExpandAsterisk"));
    assertEquals("SELECT 3 AS [n] FROM [a]", normalize("SELECT 1 + 2 AS n FROM a", "ConstantColumn"));
    // GROUP BY uses the underlying columns, not the alias z.
    assertEquals("SELECT [x], [y] AS [z] FROM [a] GROUP BY [x], [y]", normalize("SELECT DISTINCT x, y AS z FROM a", "Distinct"));
    assertEquals("SELECT DISTINCT [a], [b] FROM [t]", normalize("SELECT a, b FROM t GROUP BY a, b", "EmptyGroupBy"));
    // The DISTINCT is dropped only when the key column id is selected. The next check keeps it for
    // x alone.
    assertEquals("SELECT [id], [x] FROM [a]", normalize("SELECT DISTINCT id, x FROM a", "RemoveDistinctIfColumnUnique"));
    assertEquals("SELECT DISTINCT [x] FROM [a]", normalize("SELECT DISTINCT x FROM a", "RemoveDistinctIfColumnUnique"));
    // The DUAL table is removed entirely.
    assertEquals("SELECT 1", normalize("SELECT 1 FROM DUAL", "DummyTable"));
    // The string 'k' in ORDER BY is read as the alias k and given an explicit ASC.
    assertEquals("SELECT [q].[x] AS [k] FROM [a] AS [q] WHERE [q].[z] = 1 ORDER BY [k] ASC",
        normalize("SELECT x AS k FROM a AS q WHERE z = 1 ORDER BY 'k'", "AnnotateTableName", "StrExprOrderBy"));
    // The column names take the casing from the metadata, so Y and X become y and x.
    assertEquals("INSERT INTO [b] ([y], [x]) VALUES (1, 2)", normalize("INSERT INTO b (Y, X) VALUES (1, 2)", "ResolveObjectNames"));
    // A boolean column becomes a CASE with no ELSE, so an unknown comparison yields NULL.
    assertEquals("SELECT CASE WHEN [a] > 1 THEN 1 WHEN NOT ([a] > 1) THEN 0 END AS [big] FROM [t]",
        normalize("SELECT a > 1 AS big FROM t", "WrapSubExpr"));
  }

  @Test
  void aFailingStepIsReportedAfterTheOthersRan() throws Exception {
    // A null metadata source is passed here. NestedJoin throws SqlException, yet FixUniqueAlias
    // still renames c.x to x1, so the statement keeps the changes from the steps that succeeded.
    SqlParser parser = SqlParser.Parse("SELECT b.x, c.x FROM a LEFT JOIN (b JOIN c ON b.y = c.y) ON a.x = b.x");
    Exception failure = assertThrows(SqlException.class,
        () -> parser.normalize(NormalizationOption.buildNormalizationOption(new String[] { "NestedJoin", "FixUniqueAlias" }), null));
    assertTrue(failure.getMessage().startsWith("Normalization is not supported"));
    assertEquals("SELECT [b].[x], [c].[x] AS [x1] FROM [a] LEFT JOIN ([b] INNER JOIN [c] ON [b].[y] = [c].[y]) ON [a].[x] = [b].[x]",
        SqlBuilder.createBuilder().build(parser.getStatement()));
  }

  @Test
  void providerNormalizationStripsNamesAndReadsTheProvidersColumns() throws Exception {
    // Every provider method is answered by reading args[0], args[1] and args[2] as catalog, schema
    // and table, so any call made on it must pass at least those three arguments.
    ProviderConfig provider = (ProviderConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProviderConfig.class },
        (proxy, method, args) -> METADATA.getColumnMetadata((String) args[0], (String) args[1], (String) args[2]));
    SqlParser parser = SqlParser.Parse("SELECT * FROM cat.sch.a");
    // MODE_STRIP_ALL removes cat and sch, and ExpandAsterisk then finds a's columns through the
    // provider.
    SqlParser.normalize(parser, provider, new NameNormalizer(TableNameRewriter.MODE_STRIP_ALL),
        NormalizationOption.buildNormalizationOption(new String[] { "ExpandAsterisk" }));
    assertEquals("SELECT [a].[id], [a].[x] FROM [a]", SqlBuilder.createBuilder().build(parser.getStatement()));
  }
}
