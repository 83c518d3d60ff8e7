/*
 * Decides, for each FROM table, which parts of the query's WHERE and ORDER BY can travel inside
 * the SELECT sent to that table's source, and renders them as text. initialize records the query's
 * conjuncts and tables; createTablePlan and buildPlan then sort each conjunct per table through
 * Reader, caching one TablePlan per lower-cased table name. addTables recomputes the outer-join
 * NULL sides and drops cached plans, since both depend on the whole table set. initialize must run
 * before any plan is made, because planning reads the query's ORDER BY.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.IFunction;
import cdata.sql.JoinType;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Splits what the query the context runs asks of its FROM tables into the text each table's
 * pushed SELECT carries after its FROM: the WHERE conjuncts that read that table alone, and the
 * ORDER BY when the query reads one table, does not group and is not sliced. Join conditions,
 * conjuncts over several tables, subqueries, functions the source does not run server-side and
 * criteria on the NULL side of an outer join stay in the engine. An IN list of more than
 * sliceSize values (0: none is cut) is shared out over several pushed queries (slices), when that
 * takes no more than maxSlices of them (0: any number); else it stays in the engine.
 */
public class QueryPlanner {
  /**
   * The most distinct IN values one pushed query carries; a longer list is sliced. At 0 no slice
   * is ever made, which also keeps buildPlan from dividing by it.
   */
  private final int sliceSize;
  private final int maxSlices;
  private final ConnectionContext context;
  /**
   * FROM tables in first-seen order without duplicates; a single entry that is not joined is the
   * table that unqualified columns are taken to name.
   */
  private final List<SqlTable> tables = new ArrayList<SqlTable>();
  /**
   * Keys of tables on the NULL side of an outer join. Their conjuncts are never pushed, because
   * filtering at the source before the join would turn rows that should be removed into
   * NULL-filled ones.
   */
  private final Set<String> nullable = new HashSet<String>();
  private final Hashtable<String, TablePlan> plans = new Hashtable<String, TablePlan>();
  private final List<SqlExpression> conjuncts = new ArrayList<SqlExpression>();
  private SqlQueryStatement query;
  /**
   * Only ever turned on, by GROUP BY or by any grouped node passed in, and kept across addTables.
   */
  private boolean grouped;

  /** The pushed queries of a table: one, or one per slice; needsReparse as ParsedQuery.isReparse. */
  public static class PlanResult {
    private final String[] queries;
    private final boolean reparse;

    PlanResult(String[] queries, boolean reparse) {
      this.queries = queries;
      this.reparse = reparse;
    }

    public String[] getQueries() {
      return queries;
    }

    public boolean needsReparse() {
      return reparse;
    }
  }

  public QueryPlanner(int sliceSize, int maxSlices, ConnectionContext context) {
    this.sliceSize = sliceSize;
    this.maxSlices = maxSlices;
    this.context = context;
  }

  /** Reads the WHERE of the context's query; nodes are the query's (a grouped one keeps ORDER BY local). */
  public void initialize(List<QueryNode> nodes, List<SqlTable> tables, PlanHint hint) throws Exception {
    // Conjuncts are appended, so a second initialize would list each of them twice.
    query = context.getStatement().getQuery().getQuery().getSelect();
    conjuncts.addAll(SelectNormalizer.conjuncts(query.getCriteria()));
    grouped = !query.getGroupBy().isEmpty();
    addTables(nodes, tables);
  }

  public void addTables(List<QueryNode> nodes, List<SqlTable> tables) {
    for (QueryNode node : nodes)
      grouped |= node.isGrouped();
    for (SqlTable table : tables)
      if (!this.tables.contains(table))
        this.tables.add(table);
    // Nullable keys and plans are rebuilt over all tables, since isJoined and the table that
    // unqualified columns name change as tables are added.
    nullable.clear();
    for (SqlTable table : this.tables)
      markNullable(table, false);
    plans.clear();
  }

  /** The tables on the NULL side of an outer join: after a LEFT or FULL join, before a RIGHT or FULL one. */
  private void markNullable(SqlTable head, boolean nullSide) {
    List<SqlTable> chain = new ArrayList<SqlTable>();
    for (SqlTable t = head; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null)
      chain.add(t);
    // For A LEFT JOIN B RIGHT JOIN C, A is nullable through B's RIGHT join, B through A's LEFT
    // join, and C is not.
    for (int i = 0; i < chain.size(); i++) {
      // The join type sits on the left table of each pair, so table i is nullable when its left
      // neighbour joins LEFT or FULL, or when any join from i onward is RIGHT or FULL.
      boolean isNull = nullSide || i > 0 && isOuter(chain.get(i - 1), JoinType.LEFT);
      for (int j = i; j < chain.size() - 1; j++)
        isNull |= isOuter(chain.get(j), JoinType.RIGHT);
      // A nested join passes its state down to every table inside it; the nested entry itself gets
      // no key.
      if (chain.get(i).isNestedJoinTable())
        markNullable(chain.get(i).getNestedJoin(), isNull);
      else if (isNull)
        nullable.add(key(chain.get(i)));
    }
  }

  private static boolean isOuter(SqlTable table, JoinType side) {
    JoinType type = table.getJoin().getJoinType();
    return type == side || type == JoinType.FULL;
  }

  private static String key(SqlTable table) {
    // Locale.ROOT keeps the lower-casing independent of the default locale, so keys compare the
    // same everywhere.
    return table.getValidName() == null ? "" : table.getValidName().toLowerCase(Locale.ROOT);
  }

  /** Whether the table is joined to another (not the only FROM table). */
  public boolean isJoined(SqlTable table) {
    return tables.size() > 1 || table.hasJoin() || table.isNestedJoinTable();
  }

  /** The plan of the table; index is its place among the FROM tables. */
  public TablePlan createTablePlan(SqlTable table, int index, PlanHint hint) throws Exception {
    // The plan depends only on the table's key, so tables with the same name share one cached
    // plan.
    return plan(table, key(table));
  }

  private TablePlan plan(SqlTable table, String key) throws Exception {
    TablePlan plan = plans.get(key);
    if (plan != null)
      return plan;
    plan = new TablePlan();
    for (SqlExpression conjunct : conjuncts) {
      Reader reader = read(conjunct);
      // A conjunct that names no table, such as 1 = 1, is added to no plan.
      if (!reader.tables.contains(key))
        continue;
      // IN values are looked at only while slicing is on and no slice has been chosen yet; a
      // second long IN list is then pushed whole, as an ordinary criterion.
      List<SqlExpression> values = sliceSize > 0 && plan.getSlice() == null ? values(conjunct) : null;
      // Subqueries, functions run only in the engine, conjuncts over several tables and NULL-side
      // tables keep the conjunct in the engine and mark the plan partial.
      if (reader.local || reader.tables.size() > 1 || nullable.contains(key)) {
        plan.setPartial();
      } else if (values != null && values.size() > sliceSize) {
        // The slices needed are ceil(values / sliceSize): with sliceSize 100 and maxSlices 5, 250
        // values make 3 slices, while 600 would need 6 and stay in the engine.
        if (maxSlices > 0 && (values.size() + sliceSize - 1) / sliceSize > maxSlices)
          plan.setPartial();
        else
          plan.setSlice((SqlCriteria) conjunct);
      } else {
        plan.getCriteria().add(conjunct);
      }
    }
    // ORDER BY is pushed only for a single table that is not grouped or sliced: sorted slices, or
    // a sorted table inside a join, would not give the query's order.
    if (!isJoined(table) && !grouped && plan.getSlice() == null && !query.getOrderBy().isEmpty() && pushesOrder(key))
      plan.setOrderBy(query.getOrderBy());
    plans.put(key, plan);
    return plan;
  }

  /** Each item reads the table alone, is no select-list position or alias and runs at the source. */
  private boolean pushesOrder(String key) throws Exception {
    for (SqlOrderSpec spec : query.getOrderBy()) {
      Reader reader = read(spec.getExpr());
      // A literal item is a select-list position such as ORDER BY 2, which the pushed SELECT's own
      // column list would read differently.
      if (reader.local || reader.tables.size() != 1 || !reader.tables.contains(key) || spec.getExpr() instanceof SqlValueExpression)
        return false;
      // An item that names a select alias, as in AS p ... ORDER BY p, refers to the query's select
      // list, which the source does not see.
      for (SqlColumn column : query.getColumns())
        if (column.hasAlias() && spec.getExpr() instanceof SqlColumn && column.getAlias().equalsIgnoreCase(((SqlColumn) spec.getExpr()).getColumnName()))
          return false;
    }
    return true;
  }

  /** The distinct values of an IN list, by their text; null for any other criterion. */
  private static List<SqlExpression> values(SqlExpression conjunct) throws Exception {
    if (!(conjunct instanceof SqlCriteria) || ((SqlCriteria) conjunct).getOperator() != ComparisonType.IN
        || !(((SqlCriteria) conjunct).getRight() instanceof SqlExpressionList))
      return null;
    // Keyed by the built text, so duplicates collapse while the first-seen order stays: IN (1, 2,
    // 1, 3) gives [1, 2, 3].
    Map<String, SqlExpression> values = new LinkedHashMap<String, SqlExpression>();
    for (SqlExpression value : ((SqlExpressionList) ((SqlCriteria) conjunct).getRight()).getExprList())
      values.putIfAbsent(SqlBuilder.createBuilder().buildExpr(value), value);
    return new ArrayList<SqlExpression>(values.values());
  }

  /**
   * The texts after FROM of the SELECT pushed for the tables (one table, or the tables of a nested
   * join): "WHERE ..." and "ORDER BY ..." as planned, one text per slice. alias, when given, is the
   * name the query's criteria use for a single table.
   */
  public PlanResult buildPlan(List<QueryNode> nodes, List<SqlTable> tables, String alias) throws Exception {
    List<SqlExpression> criteria = new ArrayList<SqlExpression>();
    SqlCriteria slice = null;
    SqlCollection<SqlOrderSpec> orderBy = null;
    boolean partial = false;
    for (SqlTable table : tables) {
      // A single table may be looked up under the alias the query uses, so criteria written as o.x
      // match its plan.
      String key = alias != null && tables.size() == 1 ? alias.toLowerCase(Locale.ROOT) : key(table);
      TablePlan plan = plan(table, key);
      for (SqlExpression c : plan.getCriteria())
        criteria.add(retarget(c, key, table));
      // Only the first sliced table drives the slices; another table's slice joins the criteria
      // whole.
      if (slice == null && plan.getSlice() != null)
        slice = (SqlCriteria) retarget(plan.getSlice(), key, table);
      else if (plan.getSlice() != null)
        criteria.add(retarget(plan.getSlice(), key, table));
      if (plan.getOrderBy() != null) {
        orderBy = new SqlCollection<SqlOrderSpec>();
        for (SqlOrderSpec spec : plan.getOrderBy())
          orderBy.add(new SqlOrderSpec(retarget(spec.getExpr(), key, table), spec.getOrder(), spec.isNullsFirst(), spec.hasNulls()));
      }
      partial |= plan.isPartial();
    }
    // The leading space is included, so the text is " ORDER BY ..." when there is no WHERE.
    String order = orderBy == null ? "" : " ORDER BY " + SqlBuilder.createBuilder().buildColumns((SqlCollection) orderBy);
    if (slice == null)
      return new PlanResult(new String[] { where(criteria, null) + order }, partial);
    List<SqlExpression> values = values(slice);
    // sliceSize is above 0 here, since a slice is chosen only when it is; 250 values at 100 give
    // queries of 100, 100 and 50 values.
    String[] queries = new String[(values.size() + sliceSize - 1) / sliceSize];
    for (int i = 0; i < queries.length; i++) {
      List<SqlExpression> part = values.subList(i * sliceSize, Math.min(values.size(), (i + 1) * sliceSize));
      // Every slice carries all the other criteria, so the rows of the slices together are the
      // rows of the whole list.
      queries[i] = where(criteria, new SqlCriteria(slice.getLeft(), ComparisonType.IN,
          new SqlExpressionList(part.toArray(new SqlExpression[0])))) + order;
    }
    return new PlanResult(queries, partial);
  }

  private static String where(List<SqlExpression> criteria, SqlExpression slice) throws Exception {
    SqlExpression all = slice;
    for (int i = criteria.size() - 1; i >= 0; i--)
      all = all == null ? criteria.get(i) : new SqlCondition(criteria.get(i), SqlLogicalOperator.And, all);
    return all == null ? "" : "WHERE " + SqlBuilder.createBuilder().buildExpr(all);
  }

  /** The expression with its columns of the table (by key, or unqualified) written on the pushed table. */
  private static SqlExpression retarget(SqlExpression expression, String key, SqlTable table) throws Exception {
    return new SqlModifier() {
      @Override
      public SqlColumn modifyColumn(SqlColumn column) throws Exception {
        // Only plain columns of that exact class, with no value expression and either unqualified
        // or qualified by this key, are rewritten; the others, including other tables' columns, go
        // to the default handling.
        if (column.getClass() == SqlGeneralColumn.class && column.getValueExpr() == null
            && (column.getTable() == null || key(column.getTable()).equals(key)))
          return new SqlGeneralColumn(table, column.getColumnName());
        return super.modifyColumn(column);
      }
    }.modifyExpression(expression);
  }

  private Reader read(SqlExpression expression) throws Exception {
    Reader reader = new Reader();
    reader.modifyExpression(expression);
    return reader;
  }

  /**
   * Reads an expression: the tables its columns name (an unqualified column names the only FROM
   * table), and whether it must stay in the engine (a subquery, or a function the source does not
   * run server-side).
   */
  private class Reader extends SqlModifier {
    final Set<String> tables = new HashSet<String>();
    boolean local;

    @Override
    public SqlColumn modifyColumn(SqlColumn column) throws Exception {
      // local only grows, so once a part is engine-only, later columns cannot clear it.
      if (column instanceof SqlFormulaColumn) {
        local |= !runsAtSource(column.getColumnName());
      } else if (column instanceof SqlSubQueryColumn) {
        local = true;
      } else if (column instanceof SqlGeneralColumn && !(column instanceof SqlWildcardColumn)) {
        // In a join, an unqualified column gets a key that matches no named table, so its conjunct
        // is never pushed to any single table.
        tables.add(column.getTable() != null ? key(column.getTable())
            : QueryPlanner.this.tables.size() == 1 && !isJoined(QueryPlanner.this.tables.get(0)) ? key(QueryPlanner.this.tables.get(0)) : "");
      }
      return super.modifyColumn(column);
    }

    @Override
    public SqlExpression modifyExpression(SqlExpression expression) throws Exception {
      // A subquery expression is not walked into, so its own columns never count as this query's
      // tables.
      if (!(expression instanceof SqlSubQueryExpression))
        return super.modifyExpression(expression);
      local = true;
      return expression;
    }

    @Override
    public SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
      if (!(condition instanceof SqlConditionInSelect || condition instanceof SqlConditionExists))
        return super.modifyCondition(condition);
      local = true;
      return condition;
    }

    /** A function the connection's resolver knows as server-side (lookup mode 2) and no aggregate. */
    private boolean runsAtSource(String name) {
      // Aggregates are never pushed in a WHERE or ORDER BY part, whatever the resolver knows.
      if (context.connection == null || SqlUtils.isAggregateFunction(name))
        return false;
      try {
        IFunction function = context.connection.getFunctionResolver(query).lookup(name, 2, null);
        return function != null && !(function instanceof PivotNames);
      } catch (Exception notFound) {
        // A lookup that throws counts as not found, so the part stays in the engine.
        return false;
      }
    }
  }
}
