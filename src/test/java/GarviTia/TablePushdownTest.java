/*
 * Checks the per-table SELECT that QueryResolver pushes down for each FROM table, and the
 * JoinedTableSource reading of those tables, against a SQLite file each test builds in a temporary
 * directory. A test first gets a ConnectionContext2 from connection(). It then gets a
 * QueryResolver from resolver(), which groups column nodes by table alias and installs the FROM
 * list before the planner starts. pushed() turns the parsers from parseTable into one string. The
 * later tests run the pushed statements through a proxy engine and through a small Source subclass
 * that reads rows one by one.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.JoinType;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SELECT pushed for each FROM table (QueryResolver, QueryPlanner) and the table sources reading them. */
class TablePushdownTest {
  /**
   * JUnit gives each test method its own directory, so each connection() call creates t.db and its
   * table t in an empty folder.
   */
  @TempDir
  Path dir;

  /**
   * Seeds table t with five rows where x is ten times id, then creates the driver context with
   * CacheConnection pointing at that file; the queries in these tests reach the rows through
   * getDataAccess on this context.
   */
  private ConnectionContext2 connection() throws Exception {
    Properties info = new Properties();
    info.setProperty("CacheConnection", "jdbc:sqlite:" + dir.resolve("t.db"));
    // The try-with-resources closes the seeding connection before the context is created on the
    // same file.
    try (Connection db = DriverManager.getConnection(info.getProperty("CacheConnection"))) {
      db.createStatement().executeUpdate("CREATE TABLE t (id INTEGER, x INTEGER)");
      db.createStatement().executeUpdate("INSERT INTO t VALUES (1, 10), (2, 20), (3, 30), (4, 40), (5, 50)");
    }
    return ConnectionContext2.create("jdbc:jdbcodbc:DSN=none", info);
  }

  /** A resolver as the decomposed executor makes it: a root per column, the FROM tables at index 0. */
  private static QueryResolver resolver(ConnectionContext2 connection, String sql, int sliceSize, String... columns) throws Exception {
    // The same parsed SqlSelectStatement backs both the context's PreparedStatementNode and the
    // column nodes, so getResolvedTable hands back the aliased tables that the resolver later
    // matches by name.
    SqlSelectStatement select = (SqlSelectStatement) SqlParser.Parse(sql).getSelect();
    ConnectionContext context = new ConnectionContext(connection,
        new PreparedStatementNode(null, new SQLQuery(new SqlParser(select), 1), new QueryParameterCollection(), null));
    TreeMap<String, SourceEntry> sources = new TreeMap<String, SourceEntry>();
    // Each column string is alias.column: its node's position is its index in the varargs, and
    // nodes are grouped by alias, so a.x, b.y, a.id, b.tid gives a holding x at 0 and id at 2, and
    // b holding y at 1 and tid at 3.
    for (int i = 0; i < columns.length; i++) {
      String[] parts = columns[i].split("\\.");
      CalculatedColumn node = new CalculatedColumn(new SqlGeneralColumn(select.getResolvedTable(parts[0]), parts[1]), null);
      node.setPosition(i);
      sources.computeIfAbsent(parts[0], k -> new SourceEntry()).getNodes().add(node);
    }
    List<SqlTable> tables = new ArrayList<SqlTable>();
    // Walks the join chain from the first FROM table through getJoin().getTable(), so the list is
    // in FROM order, the index pushed() takes.
    for (SqlTable t = select.getTable(); t != null; t = t.hasJoin() ? t.getJoin().getTable() : null)
      tables.add(t);
    QueryResolver resolver = new QueryResolver(context);
    resolver.setSources(sources, false);
    resolver.putTablesAt(0, tables);
    // The planner is started last, after the sources and the FROM tables are in place; sliceSize 2
    // in the slicing test caps each IN list at two values.
    resolver.initPlanner(sliceSize, 0);
    return resolver;
  }

  /**
   * Joins every statement parseTable returns for one table with a bar, so a single expected string
   * shows all slices sent for that table.
   */
  private static String pushed(QueryResolver r, int table) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (SqlParser p : r.parseTable(false, r.getTablesAt(0).get(table), r.getConnection().connection).getParsers())
      sb.append(sb.length() > 0 ? " | " : "").append(p.getStatement());
    return sb.toString();
  }

  @Test
  void eachTableGetsItsOwnFiltersAndJoinConditionsStayLocal() throws Exception {
    ConnectionContext2 c = connection();
    QueryResolver r = resolver(c, "SELECT a.x, b.y FROM t a JOIN u b ON a.id = b.tid"
        + " WHERE a.x > 5 AND b.y = 'q' AND (a.x = 1 OR b.y = 'r') AND UPPER(b.y) <> @p1 ORDER BY a.x", 0, "a.x", "b.y", "a.id", "b.tid");
    // The WHERE is split at its top-level ANDs: a.x > 5 goes to a, b.y = 'q' and the UPPER test
    // with its parameter go to b, while the OR spanning both tables and the ON condition a.id =
    // b.tid are pushed to neither, and ORDER BY is dropped because two tables are read.
    assertEquals("SELECT [a].[x], [a].[id] FROM [t] AS [a] WHERE [a].[x] > 5", pushed(r, 0));
    assertEquals("SELECT [b].[y], [b].[tid] FROM [u] AS [b] WHERE [b].[y] = 'q' AND UPPER([b].[y]) <> @p1", pushed(r, 1));
    assertTrue(r.parseTable(false, r.getTablesAt(0).get(0), c).isReparse());

    // the NULL side of a LEFT JOIN keeps its criteria; ORDER BY goes with a single table only
    r = resolver(c, "SELECT a.x FROM t a LEFT JOIN u b ON a.id = b.tid WHERE b.y IS NULL", 0, "a.x", "a.id", "b.y", "b.tid");
    // b.y IS NULL is not pushed into b, since filtering the NULL side before the join would remove
    // rows that the LEFT JOIN would otherwise pad with NULL.
    assertEquals("SELECT [b].[y], [b].[tid] FROM [u] AS [b]", pushed(r, 1));
    r = resolver(c, "SELECT x AS v FROM t WHERE x > 1 AND DAYOFWEEK(d) = 1 ORDER BY x DESC", 0, "t.x", "t.d");
    // With a single table the ORDER BY on x is pushed, while DAYOFWEEK(d) = 1 stays out of the
    // pushed WHERE, so only x > 1 reaches the table.
    assertEquals("SELECT [t].[x], [t].[d] FROM [t] WHERE [t].[x] > 1 ORDER BY [t].[x] DESC", pushed(r, 0));
    r = resolver(c, "SELECT x AS v FROM t ORDER BY v", 0, "t.x");
    // Ordering by the output alias v is not pushed, as v exists only in the outer select list.
    assertEquals("SELECT [t].[x] FROM [t]", pushed(r, 0));
  }

  /** The engine: statements wrapped as ExecModel does, run on the SQLite file. */
  private static ExecModelContract model(ConnectionContext database) {
    // Only executeQuery and createStatement do work; every other ExecModelContract method answers
    // null. executeQuery runs the statement's query on the given context, and createStatement
    // wraps the parser with its parameters and ParamSource in a PreparedStatementNode.
    return (ExecModelContract) Proxy.newProxyInstance(ExecModelContract.class.getClassLoader(), new Class<?>[] {ExecModelContract.class}, (p, m, a) -> {
      switch (m.getName()) {
        case "executeQuery":
          return database.executeQuery(((IDataStatement) a[0]).getQuery(), (QueryParameterCollection) a[1], (int) a[2]);
        case "createStatement":
          return new PreparedStatementNode((IDataStatement) a[0], new SQLQuery((SqlParser) a[1], 1), (QueryParameterCollection) a[2], (ParamSource) a[3]);
        default:
          return null;
      }
    });
  }

  @Test
  void longInListIsSlicedAndTheSlicesAreUnited() throws Exception {
    ConnectionContext2 c = connection();
    QueryResolver r = resolver(c, "SELECT a.x FROM t a WHERE a.id IN (4, 1, 2, 4, 3) AND a.x < 35", 2, "a.x");
    // The IN list (4, 1, 2, 4, 3) loses its repeated 4 and is cut into (4, 1) and (2, 3), and the
    // other filter a.x < 35 is copied into every slice.
    assertEquals("SELECT [a].[x] FROM [t] AS [a] WHERE [a].[x] < 35 AND [a].[id] IN (4, 1)"
        + " | SELECT [a].[x] FROM [t] AS [a] WHERE [a].[x] < 35 AND [a].[id] IN (2, 3)", pushed(r, 0));

    // The sliced SELECTs from extract are collected in a UnionSliceStatement so they are read back
    // as one result.
    SliceStatement slices = new UnionSliceStatement();
    for (SqlParser p : r.extract(false, r.getTablesAt(0).get(0), c).getParsers())
      slices.addSelect(p.getSelect());
    ExecModelContract model = model((ConnectionContext) c.getDataAccess(false));
    // The proxy stands in for both model arguments, so each slice's rows are fetched through its
    // executeQuery.
    SlicedResultSet rows = new SlicedResultSet(slices.getSelects(), model, model, 0, r, false);
    rows.previousSlice();
    List<Object> values = new ArrayList<Object>();
    while (rows.next()) values.add(rows.getValue(0, Types.INTEGER));
    // Ids 4, 1, 2 and 3 with x below 35 leave x 10, 20 and 30; id 4 has x 40 and is filtered out,
    // and the repeated 4 adds no row.
    assertEquals(List.of(10, 20, 30), values);
  }

  /** A FROM source on the SQLite file; a dependent query runs with what its ParamSource binds. */
  private static class Source extends JoinedTableSource {
    /**
     * Every open runs its SQL on this context.
     */
    private final ConnectionContext database;

    Source(ConnectionContext database, SqlTable table, JoinType type, CancelState cancel) {
      super(table, type, cancel, false, null);
      this.database = database;
    }

    /**
     * A table without a query is read as SELECT * from its name, while a query table takes its
     * ParamSource from the options; parameters are bound from the outer row when one is given,
     * else from the options' context, so a dependent query sees the current outer values on each
     * start.
     */
    protected Object open(QueryOptions options, SqlTable table, ColumnInfo[] outer, DataRow row, int behavior) throws Exception {
      SqlQueryStatement query = table.getQuery();
      ParamSource params = query == null ? null : options.getParamSource(query);
      if (row != null)
        params.bindRow(row);
      else if (params != null)
        params.bindContext(options.getContext());
      String sql = query != null ? query.toString() : "SELECT * FROM " + table.getName();
      return database.executeQuery(new SQLQuery(SqlParser.Parse(sql), 1), params == null ? null : params.getParameters(), behavior);
    }

    /**
     * Reads every column as INTEGER and appends it to the given row; as join() shows, a returned
     * pair holds the outer columns first and the inner ones after them, and null marks the end of
     * the set.
     */
    protected DataRow fetchRow(Object set, DataRow row) throws Exception {
      IResultSet rs = (IResultSet) set;
      if (!rs.next())
        return null;
      for (int i = 0; i < rs.getColumnCount(); i++)
        row.addValue(new TypedValue(rs.getValue(i, Types.INTEGER), Types.INTEGER, false));
      return row;
    }

    protected ColumnInfo[] getSourceMetadata(Object set, QueryOptions options) throws Exception { return ((IResultSet) set).getMetadata(); }
    protected void closeSource(Object set) throws Exception { ((IResultSet) set).close(); }

    protected void rewind(Object set) {}
    protected void watchNextPage(Object set, INextPageWatcher watcher) {}
    protected int fetchNextPage(Object set) { return -1; }
    protected int fetchCurrentPage(Object set) { return -1; }
  }

  /**
   * A nested loop: both sources are opened with the resolver as their options, the outer one
   * starts without a row, and the inner one is restarted with each outer row. Each joined row is
   * recorded as node 0 and node 2 of the combined row, written value:value.
   */
  private static List<String> join(Source outer, Source inner, QueryResolver r) throws Exception {
    List<String> joined = new ArrayList<String>();
    outer.open(r, null, 0);
    inner.open(r, null, 0);
    outer.start(null);
    for (DataRow row; (row = outer.next()) != null; ) {
      inner.start(row);
      for (DataRow pair; (pair = inner.next()) != null; )
        joined.add(pair.getNode(0).getValue() + ":" + pair.getNode(2).getValue());
    }
    return joined;
  }

  @Test
  void dependentSourceRunsWithTheOuterRowsValues() throws Exception {
    ConnectionContext2 c = connection();
    ConnectionContext database = (ConnectionContext) c.getDataAccess(false);
    QueryResolver r = resolver(c, "SELECT t.x FROM t", 0, "t.x");
    SqlTable t = r.getTablesAt(0).get(0);
    // The dependent query looks for the next id, @id + 1, with x above the outer x, @min.
    SqlQueryStatement query = SqlParser.Parse("SELECT u.x FROM t u WHERE u.id = @id + 1 AND u.x > @min").getSelect();
    CalculatedColumn id = new CalculatedColumn(new SqlGeneralColumn(t, "id"), null);
    // id and x are bound to columns 0 and 1 of the outer row, which are t's id and x as SELECT *
    // returns them.
    id.bindColumn(0, null);
    CalculatedColumn x = new CalculatedColumn(new SqlGeneralColumn(t, "x"), null);
    x.bindColumn(1, null);
    // Registering the ParamSource under the query lets Source.open find it through
    // options.getParamSource.
    r.putStatementInfo(query, new ParamSource(List.of("@id", "@min"), List.of(id, x)));
    CancelState cancel = new CancelState();
    Source inner = new Source(database, new SqlTable(query, "d"), JoinType.LEFT, cancel);
    // id 5 has no next row: the LEFT join gives NULL
    assertEquals(List.of("1:20", "2:30", "3:40", "4:50", "5:null"), join(new Source(database, t, JoinType.NONE, cancel), inner, r));
    assertTrue(inner.isDependent());

    // an independent inner source is read once and its rows kept for the next outer rows
    Source twice = new Source(database, t, JoinType.INNER, cancel);
    // Node 1 is the outer x and node 3 the inner x, so a pair is kept when inner x is twice outer
    // x: outer x 10 meets id 2 with x 20, outer 20 meets id 4 with x 40, and larger x has no
    // match, so the INNER join gives two rows.
    twice.setCondition((TreeNode) Proxy.newProxyInstance(TreeNode.class.getClassLoader(), new Class<?>[] {TreeNode.class},
        (p, m, a) -> new ResultValue(2 * (Integer) ((DataRow) a[0]).getNode(1).getValue() == (Integer) ((DataRow) a[0]).getNode(3).getValue())));
    assertEquals(List.of("1:2", "2:4"), join(new Source(database, t, JoinType.NONE, cancel), twice, r));

    // After cancel() the shared CancelState makes the next fetch throw SqlException rather than
    // return rows.
    cancel.cancel();
    twice.start(null);
    assertThrows(SqlException.class, twice::next);
  }
}
