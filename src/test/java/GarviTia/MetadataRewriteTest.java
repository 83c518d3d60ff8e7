/*
 * Tests SQL rewriting driven by column metadata. QueryRewriter.expandWildcards replaces * and
 * table.* with the columns of a known result, and MetadataSchemaResolver matches parsed select
 * columns to ColumnInfo entries. Against a real ODBC test database, the rewriter and
 * StatementValueCollector fetch metadata through a bridged connection. Last, SchemaTransformer
 * alias limits are checked. Each query is compared as text rebuilt by SqlBuilder, which brackets
 * identifiers and writes JOIN as INNER JOIN.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.*;
import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.jupiter.api.Test;

class MetadataRewriteTest {
  private static String sql(SqlParser parser) throws Exception {
    return SqlBuilder.createBuilder().build(parser.getStatement());
  }

  @Test
  void expandWildcardsOverAJoinedResult() throws Exception {
    // The fourth argument is the column alias and the fifth a type code; 4 and 12 match the JDBC
    // INTEGER and VARCHAR codes.
    IResultSet joined = new InMemoryResultSet(new ColumnInfo[] {
        new ColumnInfo("a", "x", "id", null, 4, null), new ColumnInfo("a", "x", "name", null, 12, null),
        new ColumnInfo("b", null, "aid", null, 4, null), new ColumnInfo("b", null, "id", "bid", 4, null),
        new ColumnInfo("b", null, "aid", null, 4, null) });
    String from = " FROM [a] AS [x] INNER JOIN [b] ON [x].[id] = [b].[aid]";
    // The duplicate b.aid entry appears only once, b.id is written by its alias bid, and columns
    // of a are qualified by the table alias x.
    assertEquals("SELECT [x].[id], [x].[name], [b].[aid], [b].[bid]" + from, sql(QueryRewriter.expandWildcards(
        SqlParser.Parse("SELECT * FROM a x JOIN b ON x.id = b.aid"), joined)));
    // b.* expands only b's columns in result order, and the explicit column keeps its place after
    // them.
    assertEquals("SELECT [b].[aid], [b].[bid], [x].[name]" + from, sql(QueryRewriter.expandWildcards(
        SqlParser.Parse("SELECT b.*, x.name FROM a x JOIN b ON x.id = b.aid"), joined)));
  }

  @Test
  void metadataSchemaResolverResolvesAliases() throws Exception {
    ColumnInfo[] result = { new ColumnInfo("a", "x", "id", null, 4, null), new ColumnInfo("a", "x", "name", "n", 12, null),
        new ColumnInfo(null, null, "COUNT(*)", "c", 4, null) };
    SqlCollection<SqlColumn> cols = SqlParser.Parse("SELECT x.name AS n, id, COUNT(*) AS c, x.nope FROM a x").getStatement().getColumns();
    MetadataSchemaResolver resolver = new MetadataSchemaResolver(result);
    SqlTable x = new SqlTable("a", "x");
    // An aliased select column matches the entry with that alias, and a plain name matches by
    // column name within table x. COUNT(*) AS c matches only when no table is given, and x.nope
    // has no entry.
    assertSame(result[1], resolver.resolveColumn(x, cols.get(0)));
    assertSame(result[0], resolver.resolveColumn(x, cols.get(1)));
    assertSame(result[2], resolver.resolveColumn(null, cols.get(2)));
    assertNull(resolver.resolveColumn(x, cols.get(2)));
    assertNull(resolver.resolveColumn(x, cols.get(3)));
    // With matching by alias turned on, the alias N finds the entry aliased n, so case is ignored
    // and the column's own name is not consulted.
    resolver.setMatchGeneralColumnsByAlias(true);
    assertSame(result[1], resolver.resolveColumn(x, SqlParser.Parse("SELECT x.other AS N FROM a x").getStatement().getColumns().get(0)));
  }

  @Test
  void metadataIsLoadedFromTheSource() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE t(id INTEGER, price DOUBLE, d DATE, name VARCHAR(20))");
      db.exec("CREATE TABLE u(tid INTEGER, note VARCHAR(9))");
      ConnectionContext2 ctx = connect(db);

      // The proxy answers any call by looking up columns with the first three arguments, so
      // fetchColumnInfos gets its metadata from the test database.
      IDataConnection provider = (IDataConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { IDataConnection.class, ProviderConfig.class },
          (p, m, args) -> ctx.getDataAccess().getColumns((String) args[0], (String) args[1], (String) args[2], null));
      // Each entry gives the select name and, optionally, the base column and table. price names
      // no table, yet the result is t.price with type 8, the JDBC DOUBLE code.
      ColumnEntry n = new ColumnEntry(), price = new ColumnEntry();
      n.put("ColumnName", "n");
      n.put("BaseColumnName", "name");
      n.put("TableName", "t");
      price.put("ColumnName", "price");
      ColumnInfo[] infos = MetadataSchemaResolver.fetchColumnInfos(provider, "ignored", List.of(n, price));
      assertEquals("t.name AS n 12, t.price AS price 8", infos[0].getTableName() + "." + infos[0].getColumnName() + " AS "
          + infos[0].getColumnAlias() + " " + infos[0].getDataType() + ", " + infos[1].getTableName() + "."
          + infos[1].getColumnName() + " AS " + infos[1].getColumnAlias() + " " + infos[1].getDataType());

      ServerCommand command = new ServerCommand();
      command.setConnection(ctx);
      // The inner * is expanded from table t, and q.* then takes the same columns from the derived
      // table.
      String expanded = "SELECT [q].[id], [q].[price], [q].[d], [q].[name], [u].[note] FROM (SELECT [t].[id], [t].[price], "
          + "[t].[d], [t].[name] FROM [t]) AS [q] INNER JOIN [u] ON [q].[id] = [u].[tid]";
      SqlParser select = SqlParser.Parse("SELECT q.*, u.note FROM (SELECT * FROM t) q JOIN u ON q.id = u.tid");
      assertEquals(expanded, sql(QueryRewriter.applyMetaQueryFilter(select, command)));
      // With SupportMetaQueryFilter set the text is unchanged, and the parsed select still has its
      // asterisk, so its argument is left unexpanded.
      ctx.putProperty("SupportMetaQueryFilter", "true");
      assertEquals(expanded, sql(QueryRewriter.applyMetaQueryFilter(select, command)));
      assertTrue(select.getSelect().isAsteriskQuery());
      SqlException missing = assertThrows(SqlException.class,
          () -> QueryRewriter.applyMetaQueryFilter(SqlParser.Parse("SELECT * FROM missing"), command));
      assertEquals("The table [missing] does not exist.", missing.getMessage());
    }
  }

  @Test
  void statementValuesWithConversions() throws Exception {
    try (OdbcTestDb db = new OdbcTestDb()) {
      db.exec("CREATE TABLE t(id INTEGER, price DOUBLE, d DATE, name VARCHAR(20))");
      StatementValueCollector collector = new StatementValueCollector(connect(db));
      QueryParameterCollection params = new QueryParameterCollection();
      // The parameter arrives as type 12 text "3.250" and is converted through the DOUBLE column,
      // coming back as "3.25".
      params.add(new QueryParameter("@p1", 12, "3.250"));
      assertEquals(Map.of("id", "1", "price", "3.25", "d", "2024-01-02", "name", "x"), values(collector,
          "INSERT INTO t (id, price, d, name) VALUES (1, ?, '2024-01-02', 'x')", params));
      // A column assigned twice collects both values as a list in order, and the WHERE equality
      // adds id as well.
      assertEquals(Map.of("name", List.of("a", "b"), "id", "3"), values(collector,
          "UPDATE t SET name = 'a', name = 'b' WHERE id = 3", null));
      // AND-ed equalities in a SELECT are collected, with 2.50 normalised to 2.5, but an OR in the
      // DELETE yields no values. An unknown SET column raises SqlException.
      assertEquals(Map.of("id", "3", "price", "2.5"), values(collector, "SELECT * FROM t WHERE id = 3 AND price = 2.50", null));
      assertEquals(Map.of(), values(collector, "DELETE FROM t WHERE id = 3 OR name = 'a'", null));
      SqlException e = assertThrows(SqlException.class, () -> values(collector, "UPDATE t SET nope = 1", null));
      assertEquals("The column [nope] does not exist", e.getMessage());
    }
  }

  private static Hashtable values(StatementValueCollector collector, String sql, QueryParameterCollection params) throws Exception {
    return collector.collectValues(new SQLQuery(SqlParser.Parse(sql), 1), params);
  }

  @Test
  void schemaTransformerLimitsUniquenessAndPrefix() throws Exception {
    TransformEventArgs args = new TransformEventArgs();
    args.Columns = new ColumnInfo[] { new ColumnInfo("Name", 12, 9), new ColumnInfo("NAME", 12, 9),
        new ColumnInfo("Named", 12, 9), new ColumnInfo("id", 4, 4) };
    SchemaTransformer transformer = new SchemaTransformer();
    // With no limit, prefix or uniqueness set, TransformedColumns is the very same array as
    // Columns.
    transformer.fireTransformSchema(args);
    assertSame(args.Columns, args.TransformedColumns);
    // The limit of 4 excludes the prefix. NAME is cut to NAM and numbered 1 because it clashes
    // with Name when case is ignored. Named becomes Nam plus the next number, 2, and id fits
    // unchanged; every alias then gets p_.
    transformer.setAliasLimit(4);
    transformer.setUniqueAliases(true);
    transformer.setAliasPrefix("p_");
    transformer.fireTransformSchema(args);
    List<String> aliases = new ArrayList<>();
    for (ColumnInfo c : args.TransformedColumns)
      aliases.add(c.getColumnName() + ":" + c.getColumnAlias());
    assertEquals(List.of("Name:p_Name", "NAME:p_NAM1", "Named:p_Nam2", "id:p_id"), aliases);
  }

  private static ConnectionContext2 connect(OdbcTestDb db) throws Exception {
    // The context and the bridge driver are linked to each other in both directions before
    // doConnect runs.
    ConnectionContext2 ctx = ConnectionContext2.create("jdbc:jdbcodbc:" + db.connectionString(), null);
    JdbcOdbcDriver bridge = new JdbcOdbcDriver();
    bridge.setCDataConnection(ctx);
    ctx.setBridge(bridge);
    // The anonymous wrapper stubs testConnection and returns no class factory, so doConnect
    // performs no connection test.
    ConnectionWrapper conn = new ConnectionWrapper(ctx) {
      public void testConnection() {}
      public JDBCClassFactory createClassFactory() { return null; }
    };
    bridge.doConnect(conn, db.connectionString(), new Properties());
    return ctx;
  }
}
