/*
 * Describes the state that a query's evaluation builds up and the calls that build it. Tables are
 * added and planned, each FROM table gets its pushed SELECT and its columns bound, row offset and
 * limit are kept, and correlated statements get their parameter sources. The default methods give
 * the second names by forwarding to the first, so an implementation writes only parseTable,
 * applyPivot, getConnection and getStatementInfo.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * The column and plan state of one query the engine evaluates (QueryResolver): the node tree,
 * which columns each FROM table is asked for, and the SELECT pushed to its source. The table
 * sources call some members under second names, which default to the first.
 */
public interface QueryOptions {
  void setResolved(boolean resolved);

  boolean isResolved();

  /** The nodes that read each FROM source, by the source's alias. */
  void setSources(TreeMap<String, SourceEntry> sources, boolean expandJoins);

  void resetAll() throws Exception;

  /**
   * Binds the nodes that read the tables to the result columns of their pushed query, which
   * start at offset in the joined row. byName holds those columns by lower-case alias (with
   * "::tablealias" when byTableAlias); wrap gives the columns the table's alias.
   */
  void resolveAll(boolean wrap, boolean byTableAlias, List<SqlTable> tables, Hashtable<String, List<ColumnInfo>> byName,
      ColumnInfo[] columns, int offset) throws Exception;

  ConnectionContext getConnection();

  void addTable(SqlTable table) throws Exception;

  List<QueryNode> getRootNodes() throws Exception;

  int getTopLevelCount();

  int getRowOffset();

  void setRowOffset(int offset);

  int getRowLimit();

  void setRowLimit(int limit);

  List<QueryNode> getHeadNodes();

  List<QueryNode> getTailNodes();

  List<List<QueryNode>> getGroupedNodes();

  List<SqlTable> getTablesAt(int index);

  /** Index 0 holds the FROM tables of the query, which the planner splits the criteria over. */
  void putTablesAt(int index, List<SqlTable> tables);

  /** Makes the QueryPlanner once; sliceSize and maxSlices as its constructor takes them. */
  void initPlanner(int sliceSize, int maxSlices) throws Exception;

  boolean isJoinedTable(SqlTable table);

  void putTableAlias(SqlTable table, String alias);

  boolean removeTableAlias(SqlTable table);

  TablePlan planTable(SqlTable table, int index) throws Exception;

  /** The SELECTs pushed for the table: its columns (DISTINCT when distinct) and its part of the plan. */
  ParsedQuery parseTable(boolean distinct, SqlTable table, ProviderConfig config) throws Exception;

  List<ColumnNode> getUniqueColumns(String tableAlias) throws Exception;

  /**
   * Also reached through buildPivotQuery, which forwards here.
   */
  SqlQueryStatement applyPivot(SqlQueryStatement statement, SqlTable table, String[] columnNames) throws Exception;

  void setExcludedColumns(SqlCollection<SqlColumn> columns);

  void setExtraNodes(List<ExtraNode> nodes);

  /** The parameters a dependent (correlated) statement takes from the rows of this query. */
  void putStatementInfo(SqlQueryStatement statement, ParamSource params);

  ParamSource getStatementInfo(SqlQueryStatement statement);

  /**
   * Returns parseTable's result as it is, which compiles only because ParsedQuery is a
   * QueryExtractor. Overriding parseTable changes extract too, but overriding extract leaves
   * parseTable alone.
   */
  default QueryExtractor extract(boolean distinct, SqlTable table, ProviderConfig config) throws Exception {
    return parseTable(distinct, table, config);
  }

  /**
   * A plain forward, so callers of either name get the same statement.
   */
  default SqlQueryStatement buildPivotQuery(SqlQueryStatement statement, SqlTable table, String[] columnNames) throws Exception {
    return applyPivot(statement, table, columnNames);
  }

  default ConnectionContext getContext() {
    return getConnection();
  }

  /**
   * Same result as getStatementInfo for the statement.
   */
  default ParamSource getParamSource(SqlQueryStatement statement) {
    return getStatementInfo(statement);
  }

  /** Looks at the table's query before it runs; nothing to learn by default. */
  default void analyze(SqlTable table) {
  }

  /** Whether the table's query is known to give no rows, so only its columns are asked for. */
  default boolean expectsEmptyResult(SqlTable table) {
    // By default a table's query is taken as one that may return rows.
    return false;
  }

  /** Whether the table's rows must be read through the engine's own chain. */
  default boolean isStreamed(SqlTable table) {
    return false;
  }
}
