/*
 * Evaluates a SELECT or UNION in memory for an ExecModel, then serves the rows through the
 * IResultSet methods, which all read the InMemoryResultSet that execute fills, so execute must run
 * first. select works in two phases: it builds the nodes for the select list and for every clause,
 * each clause under an ExtraNode, then opens the sources in FROM order through a QueryResolver
 * that binds those nodes to the columns each source returns, and only then reads rows. Nodes reach
 * values by position: a source's columns start at its offset in the joined row, and aggregate
 * results sit after all source columns in a group frame. Each kept row holds the output values
 * followed by one value per ORDER BY item, which execute sorts by and then drops.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.JoinType;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * The rows of a query the engine evaluates itself. Each FROM table is a source the model makes
 * (createExecNode): the SELECT sent for it (QueryResolver) reads the columns the query's nodes
 * read of it and the part of the WHERE the source runs. The sources are joined in a nested loop,
 * or by hash on the equalities of an inner or left join's condition; the WHERE filters the joined
 * rows, GROUP BY groups them and the aggregate nodes accumulate each group, HAVING filters the
 * groups; then the select list is evaluated, and DISTINCT, ORDER BY, OFFSET and LIMIT applied. A
 * UNION comes from the model's node for it. The rows are read whole and kept.
 */
public class DecomposedResultSet implements IResultSet {
  /**
   * Makes each source's exec node (and the UNION's) and gives the connection that names and
   * functions are looked up on.
   */
  private final ExecModel model;
  /**
   * Built fresh in execute and handed to every node, source and subquery of this query.
   */
  private ConnectionContext context;
  /**
   * Read by parameter() for LIMIT, OFFSET and expression values, and passed to system-table calls.
   */
  private QueryParameterCollection parameters;
  /**
   * In FROM order; a source's index here is what reads() reports and what join() walks.
   */
  private final List<Source> sources = new ArrayList<Source>();
  /** The node built for each expression, for the metadata a formula asks of its arguments. */
  private final Map<SqlExpression, TreeNode> built = new IdentityHashMap<SqlExpression, TreeNode>();
  /**
   * Every plain and pivot aggregate built; the k-th keeps its result at position rowWidth + k of a
   * group frame.
   */
  private final List<WindowAggregateColumn> aggregates = new ArrayList<WindowAggregateColumn>();
  /**
   * One per clause expression, positioned after the outputs; the resolver sees them so their
   * columns get read.
   */
  private final List<ExtraNode> extras = new ArrayList<ExtraNode>();
  private final Formulas formulas = new Formulas();
  /**
   * Counter that makes each server-computed column's name unique within the query.
   */
  private int serverColumns;
  private int subqueryParameters;
  /**
   * Null until execute finishes.
   */
  private InMemoryResultSet result;

  public DecomposedResultSet(ExecModel model) {
    this.model = model;
  }

  /** A FROM table: the table its SELECT names (with an alias), how it joins the tables before it, its place in the row. */
  private static class Source {
    SqlTable table;
    JoinType type;
    SqlConditionNode condition;
    /**
     * Collects the nodes that read this source; QueryResolver turns them into the columns of the
     * source's SELECT.
     */
    final SourceEntry entry = new SourceEntry();
    /**
     * The whole ON condition as a node, tested on each joined row; hash keys only narrow the
     * candidates and do not replace it.
     */
    TreeNode on;
    /**
     * Parallel with outerKeys: innerKeys.get(k) reads this source alone, outerKeys.get(k) reads
     * only earlier sources, and the two must be equal.
     */
    final List<TreeNode> innerKeys = new ArrayList<TreeNode>();
    final List<TreeNode> outerKeys = new ArrayList<TreeNode>();
    ExecNode node;
    /**
     * Index of this source's first column in the joined row: the total width of the sources before
     * it.
     */
    int offset;
    /**
     * Lower-case column names, filled on first use by names().
     */
    Set<String> names;
  }

  /** An ORDER BY item: a column of the result (index), or a node evaluated beside the result. */
  private static class Order {
    final SqlOrderSpec spec;
    /**
     * -1 until resolved; stays unused when node is set.
     */
    int index = -1;
    /**
     * Null when the item names a result column, whose value is then copied from the output.
     */
    TreeNode node;

    Order(SqlOrderSpec spec) {
      this.spec = spec;
    }
  }

  /** Evaluates the statement's query; maxRecords above 0 limits the rows. */
  public void execute(ExecStatement statement, int maxRecords, QueryRewriter2 rewriter) throws Exception {
    SqlQueryStatement query = rewriter.getQuery();
    parameters = statement.getQueryParameters();
    MetadataProvider connection = model.getConnection();
    // The context gets the connection only when it is a ConnectionContext2, otherwise null.
    context = new ConnectionContext(connection instanceof ConnectionContext2 ? (ConnectionContext2) connection : null, statement);
    List<String> labels = new ArrayList<String>();
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    List<Order> orders = new ArrayList<Order>();
    List<Object[]> rows;
    // Every source node is closed even when evaluation throws; the rows are already read whole, so
    // nothing needs them open afterwards.
    try {
      rows = query instanceof SqlSelectUnionStatement ? union(query, labels, columns, orders) : select((SqlSelectStatement) query, labels, columns, orders);
    } finally {
      for (Source s : sources)
        if (s.node != null)
          s.node.close();
    }
    if (!orders.isEmpty())
      Collections.sort(rows, (a, b) -> {
        for (int i = 0; i < orders.size(); i++) {
          SqlOrderSpec spec = orders.get(i).spec;
          Object x = a[labels.size() + i], y = b[labels.size() + i];
          // When the item states NULLS FIRST or LAST and exactly one value is null, that decides:
          // nulls-first with x null gives -1. Otherwise getOrder true keeps the natural order and
          // false reverses it.
          int c = spec.hasNulls() && (x == null) != (y == null) ? (x == null) == spec.isNullsFirst() ? -1 : 1
              : (spec.getOrder() ? 1 : -1) * ValueArithmetic.compare(x, y);
          if (c != 0)
            return c;
        }
        return 0;
      });
    // A missing or negative offset becomes 0 and a missing limit is -1, meaning none. Example:
    // OFFSET 5 LIMIT 10 with maxRecords 3 keeps rows 5, 6 and 7.
    int offset = Math.max(0, number(query.getOffsetExpr())), limit = number(query.getLimitExpr());
    // maxRecords can only narrow the limit, never widen it.
    if (maxRecords > 0 && (limit < 0 || maxRecords < limit))
      limit = maxRecords;
    ColumnInfo[] metadata = new ColumnInfo[labels.size()];
    for (int i = 0; i < metadata.length; i++) {
      // A column with no description, or with type -99, is described as VARCHAR under its label.
      ColumnInfo c = columns.get(i) == null || columns.get(i).getDataType() == -99 ? new ColumnInfo(labels.get(i), Types.VARCHAR, 0) : columns.get(i);
      metadata[i] = MetaInfo.createFrom(i, c.getTableName(), c.getTableAlias(), c.getColumnName(), labels.get(i), c);
    }
    result = new InMemoryResultSet(metadata);
    for (int i = offset; i < rows.size() && (limit < 0 || i < offset + limit); i++) {
      Object[] row = new Object[metadata.length];
      // Copies only the result columns, dropping the trailing ORDER BY values.
      System.arraycopy(rows.get(i), 0, row, 0, row.length);
      result.addRow(row);
    }
  }

  /** The rows of a UNION, from the model's node; ORDER BY names result columns by position or name. */
  private List<Object[]> union(SqlQueryStatement query, List<String> labels, List<ColumnInfo> columns, List<Order> orders) throws Exception {
    Source s = new Source();
    sources.add(s);
    // The model's node evaluates the whole UNION; it is a source so that execute closes it.
    s.node = model.createExecNode(query, context, null, JoinType.NONE);
    // Opened without options or outer columns; the columns it returns become the labels and
    // descriptions of the result.
    for (ColumnInfo c : s.node.open(null, new ColumnInfo[0], 0)) {
      labels.add(label(c));
      columns.add(c);
    }
    for (SqlOrderSpec spec : query.getOrderBy()) {
      Order o = new Order(spec);
      o.index = resultIndex(spec.getExpr(), labels);
      // A UNION's ORDER BY cannot take an expression: it must be a position in range or an
      // unqualified label, such as ORDER BY 2 or ORDER BY name.
      if (o.index < 0 || o.index >= labels.size())
        throw new SqlException("ExecModel", "The ORDER BY of a UNION names a column of its result by position or name.");
      orders.add(o);
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    s.node.start(null);
    for (DataRow row; (row = s.node.next()) != null; ) {
      Object[] values = new Object[labels.size() + orders.size()];
      for (int i = 0; i < labels.size(); i++)
        values[i] = row.getNode(i).getValue();
      for (int i = 0; i < orders.size(); i++)
        values[labels.size() + i] = values[orders.get(i).index];
      rows.add(values);
    }
    return distinct(rows, labels.size(), query.isDistinct());
  }

  private List<Object[]> select(SqlSelectStatement select, List<String> labels, List<ColumnInfo> columns, List<Order> orders) throws Exception {
    // Sources come first because building a column node resolves its table through sourceOf.
    addSources(select);
    SqlCollection<SqlColumn> items = select.getColumns();
    String[] names = ColumnNormalizer.outputNames(items);
    List<TreeNode> outputs = new ArrayList<TreeNode>();
    for (int i = 0; i < items.size(); i++) {
      SqlColumn item = items.get(i);
      // The PIVOT marker expands into one output per pivot value instead of one node.
      if (item instanceof SqlFormulaColumn && PIVOT.equalsIgnoreCase(item.getColumnName())) {
        pivot((SqlFormulaColumn) item, outputs, labels);
        continue;
      }
      // An unqualified * loops over every source and adds one wildcard per source; any other item
      // takes a single pass with a null source. A wildcard's output name is null, which marks it
      // for expansion after the sources are opened.
      for (Source s : item instanceof SqlWildcardColumn && item.getTable() == null ? sources : Collections.<Source>singletonList(null)) {
        TreeNode node = s == null ? build(item, null) : column(new SqlWildcardColumn(s.table), s, null);
        node.setPosition(outputs.size());
        outputs.add(node);
        labels.add(names[i]);
      }
    }
    // Clause nodes are positioned after the outputs, one slot each.
    TreeNode where = clause(select.getCriteria(), "WHERE", outputs.size());
    // Starts at 1 because the first source has no join condition.
    for (int i = 1; i < sources.size(); i++)
      joinKeys(i, outputs.size());
    List<TreeNode> groups = new ArrayList<TreeNode>();
    for (SqlExpression g : select.getGroupBy()) {
      int k = resultIndex(g, Arrays.asList(names));
      // A GROUP BY that names a select item by position or alias groups by that item's expression.
      // Example: GROUP BY 2 groups by items.get(1); a wildcard, whose name is null, is not used
      // this way.
      groups.add(clause(k >= 0 && k < names.length && names[k] != null ? items.get(k) : g, "GROUP BY", outputs.size()));
    }
    TreeNode having = clause(select.getHavingClause(), "HAVING", outputs.size());
    for (SqlOrderSpec spec : select.getOrderBy()) {
      Order o = new Order(spec);
      // An ORDER BY that names a result column is resolved later, once wildcards have been
      // expanded; any other expression gets a node evaluated on each row.
      if (resultIndex(spec.getExpr(), labels) < 0)
        o.node = clause(spec.getExpr(), "ORDER BY", outputs.size());
      orders.add(o);
    }

    QueryResolver resolver = new QueryResolver(context);
    // Aliases are matched case-insensitively, as sourceOf matches them.
    TreeMap<String, SourceEntry> entries = new TreeMap<String, SourceEntry>(String.CASE_INSENSITIVE_ORDER);
    List<SqlTable> tables = new ArrayList<SqlTable>();
    for (Source s : sources) {
      entries.put(s.table.getAlias(), s.entry);
      tables.add(s.table);
    }
    resolver.setSources(entries, false);
    resolver.putTablesAt(0, tables);
    resolver.setExtraNodes(extras);
    resolver.initPlanner(0, 0);
    List<ColumnInfo> width = new ArrayList<ColumnInfo>();
    for (Source s : sources) {
      // A source joined by hash is made as an INNER join so its rows come unjoined; HashJoin then
      // applies the LEFT semantics itself.
      s.node = model.createExecNode(select, context, s.table, s.innerKeys.isEmpty() ? s.type : JoinType.INNER);
      if (!s.innerKeys.isEmpty())
        s.node = new HashJoin(s);
      s.node.setCondition(s.on);
      // The offset is the width opened so far, and open receives the earlier sources' columns as
      // its outer columns.
      s.offset = width.size();
      ColumnInfo[] read = s.node.open(resolver, width.toArray(new ColumnInfo[0]), 0);
      Hashtable<String, List<ColumnInfo>> byName = new Hashtable<String, List<ColumnInfo>>();
      for (ColumnInfo c : read)
        byName.computeIfAbsent(label(c).toLowerCase(), k -> new ArrayList<ColumnInfo>()).add(c);
      resolver.resolveAll(false, false, Collections.singletonList(s.table), byName, read, s.offset);
      Collections.addAll(width, read);
    }

    // a wildcard stands for the columns QueryResolver expanded it to, which the root nodes list in its place
    for (int i = 0; i < outputs.size(); i++) {
      if (labels.get(i) != null)
        continue;
      // The wildcard is removed and i stepped back, so each expanded column goes in its place.
      // Example: outputs a, *, b with * expanding to x, y become a, x, y, b.
      SqlExpression wildcard = ((ColumnNode) outputs.remove(i)).getExpression();
      labels.remove(i--);
      for (QueryNode root : resolver.getRootNodes())
        if (root instanceof ColumnNode && ((ColumnNode) root).getExpression() == wildcard) {
          outputs.add(++i, (TreeNode) root);
          labels.add(i, label(root.getColumnInfo(-1, 0)));
        }
    }
    // Clause nodes are bound and prepared together with the outputs.
    List<TreeNode> all = new ArrayList<TreeNode>(outputs);
    for (ExtraNode x : extras)
      all.addAll(x.getChildren());
    // an aggregate takes its argument's type, which preparing the argument gives
    for (TreeNode node : all)
      node.bind(context);
    for (TreeNode node : all)
      node.prepare(context);
    // The second bind takes up the types that prepare gave the arguments.
    for (TreeNode node : all)
      node.bind(context);
    for (TreeNode node : outputs) {
      ColumnInfo c = node.getColumnInfo(-1, 0);
      // a function whose type follows an argument that is no column: the type of its first argument
      columns.add(c != null && c.getDataType() == -99 && node.getChildren() != null ? node.getChildren().get(0).getColumnInfo(-1, 0) : c);
    }
    // Resolved now, against the expanded labels; a position past the end fails. Example: ORDER BY
    // 4 with three columns gives index 3 and the message column 4 of 3.
    for (Order o : orders)
      if (o.node == null && (o.index = resultIndex(o.spec.getExpr(), labels)) >= labels.size())
        throw new SqlException("ExecModel", "The ORDER BY names column " + (o.index + 1) + " of " + labels.size() + ".");

    int rowWidth = width.size();
    // Aggregate results sit right after the source columns in each group frame.
    for (int k = 0; k < aggregates.size(); k++)
      aggregates.get(k).setRowPosition(rowWidth + k);
    // Grouping happens with a GROUP BY or with any aggregate in the query, e.g. SELECT COUNT(*)
    // FROM t is one group.
    boolean grouped = !groups.isEmpty() || !aggregates.isEmpty();
    // Insertion order keeps the groups in the order their first row arrived.
    Map<RowValue, DataRow> frames = new LinkedHashMap<RowValue, DataRow>();
    List<Object[]> rows = new ArrayList<Object[]>();
    join(0, null, row -> {
      // A WHERE that is NULL or FALSE drops the row.
      if (where != null && !isTrue(where.evaluateLiteral(row)))
        return;
      if (!grouped) {
        rows.add(output(row, outputs, orders));
        return;
      }
      // NULLs are group values here, so all rows with a NULL key fall into one group.
      RowValue key = key(groups, row, true);
      DataRow frame = frames.get(key);
      // A new group's frame takes the column values of its first row; the aggregate slots follow
      // them.
      if (frame == null) {
        frame = new DataRow(row.usesRsbTime());
        for (int i = 0; i < rowWidth; i++)
          frame.addValue(row.getNode(i));
        frames.put(key, frame);
      }
      for (int k = 0; k < aggregates.size(); k++) {
        // Points each aggregate at its slot in this group's frame, then feeds it the row.
        aggregates.get(k).apply(frame, rowWidth + k, false);
        aggregates.get(k).evaluate(row);
      }
    });
    // Only without GROUP BY: SELECT COUNT(*) FROM t WHERE 1 = 0 still gives one row, while with
    // GROUP BY no rows give no groups.
    if (grouped && frames.isEmpty() && groups.isEmpty()) {
      // no row: the aggregates of the one group take their initial values
      DataRow frame = new DataRow(false);
      // A frame of typed NULLs standing for the missing row.
      for (ColumnInfo c : width)
        frame.addValue(new TypedValue(null, c.getDataType(), false));
      for (int k = 0; k < aggregates.size(); k++) {
        aggregates.get(k).apply(frame, rowWidth + k, false);
        aggregates.get(k).disableFrame();
        aggregates.get(k).evaluate(frame);
        aggregates.get(k).enableFrame();
      }
      frames.put(new RowValue(context), frame);
    }
    // Finishes each group: the aggregate results go into their slots, then HAVING and the outputs
    // read the frame.
    for (DataRow frame : frames.values()) {
      for (int k = 0; k < aggregates.size(); k++) {
        aggregates.get(k).apply(frame, rowWidth + k, false);
        frame.setNode(rowWidth + k, (RowValueItem) aggregates.get(k).evaluateRow(frame));
      }
      if (having == null || isTrue(having.evaluateLiteral(frame)))
        rows.add(output(frame, outputs, orders));
    }
    return distinct(rows, outputs.size(), select.isDistinct());
  }

  /** The FROM tables in join order, each under its alias (its name when it has none). */
  private void addSources(SqlSelectStatement select) throws Exception {
    for (SqlTable first : select.getTables()) {
      // The first table of each comma-separated FROM item joins what comes before it by COMMA.
      JoinType type = JoinType.COMMA;
      SqlConditionNode on = null;
      // Walks the join chain; a join's type and condition belong to the table after it, so they
      // are carried to the next pass in type and on.
      for (SqlTable t = first; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
        // A FROM that names no table yields no source.
        if (t == first && SqlUtilities.isNoTable(t.getName()) && t.isSourceTable())
          break;
        // Rejects these joins before any source of the chain is added.
        if (type == JoinType.RIGHT || type == JoinType.FULL || type == JoinType.NATURAL)
          throw new SqlException("ExecModel", "The engine does not evaluate " + type + " joins.");
        Source s = new Source();
        // A system table becomes a call; a table with an alias and no PIVOT is kept as it is; any
        // other is rebuilt under alias(), so every source has the alias that sourceOf and the
        // resolver use.
        s.table = t.isSourceTable() && SystemTableFunctions.isSystemTable(t.getName()) ? systemTable(t, select)
            : t.hasAlias() && t.getPivot() == null ? t : new SqlTable(t.getCatalog(), t.getSchema(), t.getName(), alias(t), t.getJoin(),
            t.getNestedJoin(), t.getQuery(), t.getTableValueFunction(), t.getCrossApply(), t.getPivot());
        // The first source of the query joins nothing.
        s.type = sources.isEmpty() ? JoinType.NONE : type;
        s.condition = on;
        sources.add(s);
        if (t.hasJoin()) {
          type = t.getJoin().getJoinType();
          on = t.getJoin().getCondition();
        }
      }
    }
  }

  /** The name a FROM table goes by: the alias of its PIVOT, else its own, else its name. */
  private static String alias(SqlTable t) {
    return t.getPivot() != null && t.getPivot().getAlias() != null ? t.getPivot().getAlias() : t.hasAlias() ? t.getAlias() : t.getName();
  }

  /**
   * A system table, read through its call under its alias; the WHERE of a query of it alone goes
   * with the call, which may use it to leave out rows.
   */
  private SqlTable systemTable(SqlTable t, SqlSelectStatement select) {
    SqlSelectStatement query = select;
    // When the query reads other tables, its WHERE may name them, so the call receives a copy
    // without a WHERE.
    if (select.getTables().size() > 1 || select.getTables().get(0).hasJoin()) {
      query = (SqlSelectStatement) select.clone();
      query.setCriteria(null);
    }
    String alias = t.hasAlias() ? t.getAlias() : t.getName();
    return new SqlTable(t.getCatalog(), t.getSchema(), t.getName(), alias, t.getJoin(), null, null,
        new SystemTableFunctions.Call(t.getName(), alias, model, query, parameters), null, null);
  }

  /**
   * The join condition of source i, and the equalities of an inner or left join between an
   * expression of source i alone and one of the sources before it, which it is joined by hash on.
   */
  private void joinKeys(int i, int position) throws Exception {
    Source s = sources.get(i);
    if (s.condition == null)
      return;
    // The whole ON becomes a node even when no equality qualifies for hashing.
    s.on = clause(s.condition, "ON", position);
    // Only INNER and LEFT joins are hashed; other joins keep the nested loop with the ON test
    // alone.
    if (s.type != JoinType.INNER && s.type != JoinType.LEFT)
      return;
    List<SqlExpression> conjuncts = new ArrayList<SqlExpression>();
    split(s.condition, conjuncts);
    for (SqlExpression c : conjuncts) {
      if (!(c instanceof SqlCriteria) || ((SqlCriteria) c).getOperator() != ComparisonType.EQUAL)
        continue;
      SqlExpression left = ((SqlCriteria) c).getLeft(), right = ((SqlCriteria) c).getRight();
      Set<Integer> l = reads(left), r = reads(right);
      // Example: for source b (i = 1), ON b.id = a.bid AND b.x > 1 makes b.id the inner key and
      // a.bid the outer key; b.x > 1 is not an equality and stays in the ON test only.
      if (l.equals(Collections.singleton(i)) && before(r, i) || r.equals(Collections.singleton(i)) && before(l, i)) {
        // Key sides are built again as clause nodes, each under its own ExtraNode.
        s.innerKeys.add(clause(l.contains(i) ? left : right, "ON", position));
        s.outerKeys.add(clause(l.contains(i) ? right : left, "ON", position));
      }
    }
  }

  private static void split(SqlExpression e, List<SqlExpression> into) {
    // Flattens nested ANDs only: (a AND b) AND (c OR d) gives a, b and c OR d.
    if (e instanceof SqlCondition && ((SqlCondition) e).getLogicOp() == SqlLogicalOperator.And) {
      split(((SqlCondition) e).getLeft(), into);
      split(((SqlCondition) e).getRight(), into);
    } else {
      into.add(e);
    }
  }

  /** The sources whose columns the expression reads (-1 for a subquery or a wildcard). */
  private Set<Integer> reads(SqlExpression e) throws Exception {
    Set<Integer> read = new HashSet<Integer>();
    // A subquery or wildcard adds -1 so the expression can never count as reading only earlier
    // sources; an unknown column makes sourceOf throw.
    for (SqlExpression n : SelectNormalizer.nodes(e))
      if (n instanceof SqlSubQueryExpression || n instanceof SqlWildcardColumn)
        read.add(-1);
      else if (n instanceof SqlGeneralColumn)
        read.add(sources.indexOf(sourceOf((SqlColumn) n)));
    return read;
  }

  private static boolean before(Set<Integer> read, int i) {
    // Empty means a constant, which cannot be a key; otherwise every index must lie in 0 to i - 1.
    return !read.isEmpty() && Collections.max(read) < i && Collections.min(read) >= 0;
  }

  /** The node of a clause's expression, under an ExtraNode the planner sees; null for none. */
  private TreeNode clause(SqlExpression e, String name, int position) throws Exception {
    if (e == null)
      return null;
    ExtraNode extra = new ExtraNode(name);
    // Positions follow the outputs in creation order. Example: with three outputs, WHERE then
    // HAVING take positions 3 and 4.
    extra.setPosition(position + extras.size());
    TreeNode node = build(e, extra);
    extra.replaceChild(null, node);
    extras.add(extra);
    // Returns the expression's node, not the ExtraNode above it.
    return node;
  }

  /**
   * The index in the result of an expression that names a result column: a position (1 for the
   * first) or, unqualified, one of the labels; -1 for none.
   */
  private static int resultIndex(SqlExpression e, List<String> labels) {
    // A numeric constant is a position counted from 1: ORDER BY 2 gives 1, and a position out of
    // range is returned as it is for the caller to check.
    if (e instanceof SqlValueExpression && e.isEvaluatable() && e.evaluate().getValueType() == SqlValueType.NUMBER)
      return e.evaluate().getValueAsInt(0) - 1;
    // A qualified column such as t.name never names a result column.
    if (!(e instanceof SqlGeneralColumn) || e instanceof SqlWildcardColumn || ((SqlColumn) e).getTable() != null)
      return -1;
    for (int i = 0; i < labels.size(); i++)
      if (((SqlColumn) e).getColumnName().equalsIgnoreCase(labels.get(i)))
        return i;
    return -1;
  }

  /** The node that gives the expression's value for a row. */
  private TreeNode build(SqlExpression e, QueryNode parent) throws Exception {
    TreeNode node;
    // The order of the tests matters: a plain column, then pivot aggregates, aggregates without
    // OVER, source-only functions, other functions, IN, subqueries, and last any other expression.
    if (e instanceof SqlGeneralColumn && ((SqlColumn) e).getValueExpr() == null) {
      node = column((SqlColumn) e, sourceOf((SqlColumn) e), parent);
    } else if (e instanceof SqlFormulaColumn && isPivotAggregation(((SqlColumn) e).getColumnName())) {
      PivotAggregation aggregate = new PivotAggregation((SqlFormulaColumn) e, parent);
      // The argument is KEY_VALUE(key, value), whose two parameters become the aggregate's
      // children directly.
      for (SqlExpression p : ((SqlFormulaColumn) ((SqlFormulaColumn) e).getParameters().get(0)).getParameters())
        aggregate.replaceChild(null, build(p, aggregate));
      aggregates.add(aggregate);
      node = aggregate;
    } else if (e instanceof SqlFormulaColumn && ((SqlFormulaColumn) e).getOverClause() == null
        && SqlUtils.isAggregateFunction(((SqlColumn) e).getColumnName())) {
      WindowAggregateColumn aggregate = new WindowAggregateColumn((SqlFormulaColumn) e, parent);
      for (SqlExpression p : ((SqlFormulaColumn) e).getParameters())
        aggregate.replaceChild(null, p instanceof SqlWildcardColumn ? new CalculatedColumn((SqlColumn) p, aggregate) : build(p, aggregate));
      aggregates.add(aggregate);
      node = aggregate;
    } else if (e instanceof SqlFormulaColumn && function((SqlFormulaColumn) e).isServerSideFunction()) {
      node = serverColumn((SqlFormulaColumn) e, parent);
    } else if (e instanceof SqlFormulaColumn) {
      SqlFormulaColumn f = (SqlFormulaColumn) e;
      FormulaColumn formula = new FormulaColumn(f, f, f.getColumnName(), parent, formulas);
      for (SqlExpression p : f.getParameters())
        formula.addArgument(null, build(p, formula));
      node = formula;
    } else if (e instanceof SqlConditionInSelect) {
      node = new InNode((SqlConditionInSelect) e, parent);
    } else if (e instanceof SqlSubQueryExpression || e instanceof SqlSubQueryColumn || e instanceof SqlConditionExists) {
      SqlQueryStatement query = e instanceof SqlConditionExists ? ((SqlConditionExists) e).getSubQuery()
          : ((SqlSubQueryExpression) (e instanceof SqlSubQueryColumn ? ((SqlColumn) e).getExpr() : e)).getQuery();
      Map<String, SqlColumn> outer = new LinkedHashMap<String, SqlColumn>();
      SqlSubQueryExpression sub = correlate(query, outer);
      // The subquery is marked as reading outer values when any of its columns was turned into a
      // parameter.
      node = readOuter(new ValueSubQuery(sub, SelectNormalizer.text(e), parent, !outer.isEmpty(), model, context, e instanceof SqlConditionExists), outer);
    } else {
      node = new ExpressionNode(e, parent);
    }
    // Recorded by identity for Formulas.getMetadata.
    built.put(e, node);
    return node;
  }

  /**
   * The subquery, as the source or the engine runs it, with each column it reads of a source of
   * this query (SubQueryBase.outerNames) as a parameter @sq<n>, which outer maps to the column.
   */
  private SqlSubQueryExpression correlate(SqlQueryStatement query, Map<String, SqlColumn> outer) throws Exception {
    Set<String> names = SubQueryBase.outerNames(query);
    // Works on a clone, so the caller's statement is unchanged.
    SqlParser parser = new SqlParser((SqlQueryStatement) query.clone());
    new SqlModifier() {
      public SqlExpression modifyExpression(SqlExpression e) throws Exception {
        // Only columns qualified by a name that outerNames returned are replaced, compared in
        // lower case.
        if (!(e instanceof SqlGeneralColumn) || ((SqlColumn) e).getTable() == null || !names.contains(((SqlColumn) e).getTable().getName().toLowerCase()))
          return super.modifyExpression(e);
        // Called only to check that the outer column belongs to a FROM table of this query; it
        // throws otherwise.
        sourceOf((SqlColumn) e);
        String name = "@sq" + ++subqueryParameters;
        outer.put(name, (SqlColumn) e);
        // Example: (SELECT MAX(x) FROM u WHERE u.k = t.k), with t outer, becomes u.k = @sq1 and
        // outer maps @sq1 to t.k.
        return new SqlValueExpression(name);
      }
    }.modify(parser);
    // The changed statement is written out as SQL and parsed again.
    return new SqlSubQueryExpression(SqlParser.Parse(SqlBuilder.createBuilder().build(parser.getStatement())).getSelect());
  }

  /** The nodes that give the subquery the values of the outer row its parameters stand for. */
  private SubQueryBase readOuter(SubQueryBase subquery, Map<String, SqlColumn> outer) throws Exception {
    for (Map.Entry<String, SqlColumn> c : outer.entrySet())
      subquery.readOuter(c.getKey(), build(c.getValue(), subquery));
    return subquery;
  }

  /** The function a call evaluates; an error for one the connection does not know, or a window function. */
  private IFunction function(SqlFormulaColumn call) throws Exception {
    // A call with OVER is never looked up, so it always fails here.
    IFunction f = call.getOverClause() == null ? call.getFunction(formulas) : null;
    if (f == null)
      throw new SqlException("Evaluate", "The function [" + call.getColumnName() + "] is not known.");
    return f;
  }

  /**
   * A call of functions only the source runs: the SELECT of the one table it reads computes it
   * (the first table's, when it reads none).
   */
  private TreeNode serverColumn(SqlFormulaColumn call, QueryNode parent) throws Exception {
    Set<Integer> read = reads(call);
    Source s = null;
    // Takes the one source the call reads, or, when it reads none, the first source table; a call
    // reading two or more sources gets none.
    for (int i = 0; i < sources.size() && s == null && read.size() <= 1; i++)
      if ((read.isEmpty() || read.contains(i)) && sources.get(i).table.isSourceTable())
        s = sources.get(i);
    // Any aggregate or any function the source does not run, anywhere inside the call, rules the
    // source out.
    for (SqlExpression n : SelectNormalizer.nodes(call))
      if (n instanceof SqlFormulaColumn && (SqlUtils.isAggregateFunction(((SqlColumn) n).getColumnName())
          || !function((SqlFormulaColumn) n).isServerSideFunction()))
        s = null;
    if (s == null)
      throw new SqlException("ExecModel", "The function [" + call.getColumnName() + "] runs at the source, over the columns of one table.");
    // Each such call gets a unique name, a fixed prefix followed by the counter, and is added to
    // the chosen source's SELECT.
    ServerColumn node = new ServerColumn(call, s.table, "mf1234567890" + ++serverColumns, parent);
    s.entry.getNodes().add(node);
    return node;
  }

  /** A call the source's SELECT computes, under a name of its own that its result gives. */
  private static class ServerColumn extends CalculatedColumn {
    private final SqlExpression call;

    ServerColumn(SqlExpression call, SqlTable table, String name, QueryNode parent) {
      super(new SqlGeneralColumn(table, name, name), parent);
      this.call = call;
    }

    @Override
    public boolean hasSourceName() {
      return true;
    }

    @Override
    public boolean isServerValue() {
      return true;
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder) throws Exception {
      // Writes the call's SQL followed by AS and its quoted name, so the source's result has a
      // column of that name.
      return IdentifierQuoter.appendQuoted(builder.append(SqlBuilder.createBuilder().buildExpr(call)).append(" AS "), getName());
    }
  }

  /** The node that reads a column of its source; the source's SELECT asks for the column. */
  private TreeNode column(SqlColumn c, Source s, QueryNode parent) throws Exception {
    // The node is rebound to the source's own table, by name or as its wildcard, and registered in
    // the source's entry so its SELECT reads the column.
    CalculatedColumn node = new CalculatedColumn(c instanceof SqlWildcardColumn ? new SqlWildcardColumn(s.table)
        : new SqlGeneralColumn(s.table, c.getColumnName(), c.getColumnName()), parent);
    s.entry.getNodes().add(node);
    return node;
  }

  /**
   * The source a column reads: the one its qualifier names (by alias, else by name); for an
   * unqualified column, the only source or the first that has a column of that name.
   */
  private Source sourceOf(SqlColumn c) throws Exception {
    if (sources.isEmpty())
      throw ExceptionFactory.create("Core", ExceptionFactory.localize("The table name is not specified."), new Object[0]);
    String qualifier = c.getTable() == null ? null : c.getTable().getName();
    // A qualifier is matched first against every alias and only then against every table name.
    for (int pass = 0; qualifier != null && pass < 2; pass++)
      for (Source s : sources)
        if (qualifier.equalsIgnoreCase(pass == 0 ? s.table.getAlias() : s.table.getName()))
          return s;
    // With one source, an unqualified column goes to it without checking its names.
    if (qualifier == null && sources.size() == 1)
      return sources.get(0);
    // With several sources, the first that has a column of that name wins: in SELECT id FROM a, b
    // with id in both, a does.
    for (Source s : qualifier == null ? sources : Collections.<Source>emptyList())
      if (names(s).contains(c.getColumnName().toLowerCase()))
        return s;
    throw new SqlException("ExecModel", "The column [" + (qualifier == null ? "" : qualifier + ".") + c.getColumnName()
        + "] is not in a table of the FROM clause.");
  }

  /** The lower-case names of a source's columns: its query's output names, else the table's columns. */
  private Set<String> names(Source s) throws Exception {
    if (s.names == null) {
      s.names = new HashSet<String>();
      // A derived table's columns are its query's output names; wildcards there give null names,
      // which are skipped.
      if (s.table.getQuery() != null) {
        for (String name : ColumnNormalizer.outputNames(s.table.getQuery().getColumns()))
          if (name != null)
            s.names.add(name.toLowerCase());
      } else {
        // Asks the connection for the table's columns once per source; the names are cached after
        // that.
        for (ColumnInfo c : model.getConnection().getColumns(s.table.getCatalog(), s.table.getSchema(), s.table.getName()))
          s.names.add(c.getColumnName().toLowerCase());
      }
    }
    return s.names;
  }

  private interface RowSink {
    void accept(DataRow row) throws Exception;
  }

  /** Joins the sources from i on to the outer row, giving each joined row to the sink. */
  private void join(int i, DataRow outer, RowSink sink) throws Exception {
    if (i == sources.size()) {
      // Once every source has joined, the outer row is the complete joined row; with no sources
      // the sink gets one empty row, so a query with no FROM table gives one row.
      sink.accept(outer != null ? outer : new DataRow(false));
      return;
    }
    ExecNode node = sources.get(i).node;
    // Each source's node is restarted for every row of the sources before it: a nested loop of
    // depth sources.size().
    node.start(outer);
    for (DataRow row; (row = node.next()) != null; )
      join(i + 1, row, sink);
  }

  private Object[] output(DataRow row, List<TreeNode> outputs, List<Order> orders) throws Exception {
    // Row layout: the output values, then one value per ORDER BY item.
    Object[] values = new Object[outputs.size() + orders.size()];
    for (int i = 0; i < outputs.size(); i++)
      values[i] = value(outputs.get(i).evaluateLiteral(row));
    for (int i = 0; i < orders.size(); i++)
      values[outputs.size() + i] = orders.get(i).node != null ? value(orders.get(i).node.evaluateLiteral(row)) : values[orders.get(i).index];
    return values;
  }

  /** The rows whose first count values differ, the first of each, when distinct. */
  private List<Object[]> distinct(List<Object[]> rows, int count, boolean distinct) {
    if (!distinct)
      return rows;
    Set<RowValue> seen = new HashSet<RowValue>();
    List<Object[]> kept = new ArrayList<Object[]>();
    for (Object[] row : rows) {
      RowValue key = new RowValue(context);
      for (int i = 0; i < count; i++)
        key.addValue(new ResultValue(normal(row[i])));
      // Keeps the first of equal rows; values are normalized, so 1 and 1.0 count as equal.
      if (seen.add(key))
        kept.add(row);
    }
    return kept;
  }

  /** The values of the nodes on the row, to compare and hash rows by; null when a value is NULL and nulls do not match. */
  private RowValue key(List<TreeNode> nodes, DataRow row, boolean nulls) throws Exception {
    RowValue key = new RowValue(context);
    for (TreeNode node : nodes) {
      Object v = value(node.evaluateLiteral(row));
      // With nulls false a NULL yields no key, so such a row neither enters the hash table nor
      // finds a match.
      if (v == null && !nulls)
        return null;
      key.addValue(new ResultValue(normal(v)));
    }
    return key;
  }

  /** Numbers that compare equal hash alike. */
  static Object normal(Object v) {
    // Example: 1.50, 1.5 and the Integer 2 against the Double 2.0: stripping trailing zeros makes
    // each pair equal and gives it the same hash.
    return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
  }

  private static Object value(RowValueItem v) {
    return v == null ? null : v.getValue();
  }

  private static boolean isTrue(RowValueItem v) {
    // NULL counts as not true, as WHERE and HAVING need.
    return v != null && Boolean.TRUE.equals(v.getValue());
  }

  private static String label(ColumnInfo c) {
    return c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
  }

  /** A constant (LIMIT, OFFSET) as an int, parameters taken; -1 for none. */
  private int number(SqlExpression e) throws Exception {
    // A LIMIT or OFFSET that does not evaluate to a whole number gives -1.
    return e == null ? -1 : substitute(e, null).evaluate().getValueAsInt(-1);
  }

  /** The expression with the values of the nodes (parts) and parameters it reads in their place. */
  private SqlExpression substitute(SqlExpression e, Map<SqlExpression, SqlExpression> values) {
    // Nodes are replaced by their values and parameters by theirs; everything else is kept.
    return rewrite(e, v -> values != null && values.containsKey(v) || parameter(v) != null,
        v -> values != null && values.containsKey(v) ? values.get(v) : literal(parameter(v).getOriginalValue()));
  }

  private QueryParameter parameter(SqlExpression e) {
    String name = e instanceof SqlValueExpression ? ((SqlValueExpression) e).getParameterName() : null;
    QueryParameter p = name == null || parameters == null ? null : parameters.get(name);
    // A parameter name not supplied still matches, with a null value, so it becomes SQL NULL.
    return p != null ? p : name == null ? null : new QueryParameter(name, null);
  }

  private static SqlExpression rewrite(SqlExpression e, Predicate<SqlExpression> matches, UnaryOperator<SqlExpression> with) {
    return (SqlExpression) RewriteUtil.rewrite(e, null, new ExpressionRule() {
      public boolean matches(SqlExpression value, SqlExpression parent) {
        return matches.test(value);
      }

      public SqlExpression rewrite(SqlExpression value, SqlExpression parent) {
        return with.apply(value);
      }
    });
  }

  private static SqlExpression literal(Object v) {
    // Null becomes the SQL NULL literal; any other value is typed by SqlTypeInfo.typeOf.
    return new SqlValueExpression(v == null ? SqlValue.getNullValueInstance() : new SqlValue(SqlTypeInfo.typeOf(v), v, null));
  }

  /**
   * An expression over values the nodes below it give (columns, function calls, aggregates):
   * operations, comparisons, AND, OR, NOT and literals, evaluated as the SQL model evaluates them
   * once those values stand in the expression.
   */
  private class ExpressionNode extends QueryElement implements TreeNode {
    private final SqlExpression expression;
    private final Map<SqlExpression, TreeNode> parts = new IdentityHashMap<SqlExpression, TreeNode>();
    private ColumnInfo info;

    ExpressionNode(SqlExpression e, QueryNode parent) throws Exception {
      super(SelectNormalizer.text(e), parent);
      expression = e instanceof SqlConstantColumn ? ((SqlColumn) e).getExpr() : e;
      List<SqlExpression> found = new ArrayList<SqlExpression>();
      // The rewrite returns each match unchanged; it serves only to collect the parts that become
      // child nodes.
      rewrite(expression, v -> v instanceof SqlColumn && !(v instanceof SqlOperationColumn) || v instanceof SqlSubQueryExpression
          || v instanceof SqlConditionExists || v instanceof SqlConditionInSelect, v -> {
            found.add(v);
            return v;
          });
      for (SqlExpression v : found) {
        TreeNode part = build(v, this);
        parts.put(v, part);
        replaceChild(null, part);
      }
    }

    @Override
    public RowValueItem evaluateLiteral(DataRow row) throws Exception {
      Map<SqlExpression, SqlExpression> values = new IdentityHashMap<SqlExpression, SqlExpression>();
      for (Map.Entry<SqlExpression, TreeNode> p : parts.entrySet())
        values.put(p.getKey(), literal(value(p.getValue().evaluateLiteral(row))));
      // Each evaluation substitutes literals into the expression and evaluates it again; nothing
      // is cached across rows.
      SqlValue v = substitute(expression, values).evaluate();
      Object value = v.getOriginalValue();
      // A text result whose SQL type is not STRING is converted to that type.
      if (value instanceof String && v.getValueType() != SqlValueType.STRING)
        value = TypeConverter.DEFAULT.convert((String) value, v.getDataType(), 0);
      return new ResultValue(value, getColumnInfo(-1, 0).getDataType(), row.usesRsbTime());
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
      if (info == null) {
        SqlExpression e = expression instanceof SqlOperationColumn ? ((SqlColumn) expression).getExpr() : expression;
        // Conditions are BOOLEAN, concatenation VARCHAR, other operations DOUBLE and literals
        // their evaluated type; anything else VARCHAR, and a NULL type falls back to VARCHAR.
        int type = e instanceof SqlConditionNode ? Types.BOOLEAN
            : e instanceof SqlOperationExpression ? ((SqlOperationExpression) e).getOperator() == SqlOperationType.CONCAT ? Types.VARCHAR : Types.DOUBLE
            : e instanceof SqlValueExpression ? substitute(e, null).evaluate().getDataType() : Types.VARCHAR;
        info = new ColumnInfo(getName(), type == Types.NULL ? Types.VARCHAR : type, 0);
      }
      return info;
    }
  }

  /**
   * left [NOT] IN (subquery), or left op ANY|SOME|ALL (subquery), for a value or a row value
   * (a, b, ...): TRUE, FALSE or NULL (unknown) as SQL has it. The subquery's rows come from a
   * FixedColumnSubQuery of the left side's width.
   */
  private class InNode extends QueryElement implements TreeNode {
    private final SqlConditionInSelect condition;
    private final List<TreeNode> left = new ArrayList<TreeNode>();
    private final SubQueryBase rows;

    InNode(SqlConditionInSelect condition, QueryNode parent) throws Exception {
      super(SelectNormalizer.text(condition), parent);
      this.condition = condition;
      // A row value (a, b) gives one node per item; the subquery then returns rows of the same
      // width.
      SqlExpression[] items = condition.getLeft() instanceof SqlExpressionList ? ((SqlExpressionList) condition.getLeft()).getExprList()
          : new SqlExpression[] {condition.getLeft()};
      for (SqlExpression item : items) {
        left.add(build(item, this));
        replaceChild(null, left.get(left.size() - 1));
      }
      Map<String, SqlColumn> outer = new LinkedHashMap<String, SqlColumn>();
      SqlSubQueryExpression sub = correlate(condition.getRightQuery(), outer);
      rows = readOuter(new FixedColumnSubQuery(sub, getName(), this, !outer.isEmpty(), model, context, items.length), outer);
      replaceChild(null, rows);
    }

    @Override
    public RowValueItem evaluateLiteral(DataRow row) throws Exception {
      List<Object> values = new ArrayList<Object>();
      for (TreeNode node : left)
        values.add(value(node.evaluateLiteral(row)));
      // IN tests each row for EQUAL and NOT IN for NOT_EQUAL; other operators pass as they are.
      ComparisonType op = condition.getOperator() == ComparisonType.IN ? ComparisonType.EQUAL
          : condition.getOperator() == ComparisonType.NOT_IN ? ComparisonType.NOT_EQUAL : condition.getOperator();
      // ALL (and NOT IN) holds unless a row is FALSE, ANY (and IN) once a row is TRUE
      Boolean all = condition.isAll() || condition.getOperator() == ComparisonType.NOT_IN, verdict = all;
      // Example: 3 IN (1, NULL) is FALSE for 1, unknown for NULL, so NULL results; 3 NOT IN (3)
      // returns FALSE at once.
      for (RowValueItem r : ((ValueMap) rows.evaluateLiteral(row)).keySet()) {
        Boolean b = compare(values, (ValueRow) r, op);
        if (b == null)
          verdict = null;
        else if (!b.equals(all))
          return new ResultValue(b, Types.BOOLEAN, false);
      }
      return new ResultValue(verdict, Types.BOOLEAN, false);
    }

    /** The row comparison: the first pair of values that differ decides, unless a NULL comes before it (an equality: anywhere). */
    private Boolean compare(List<Object> values, ValueRow row, ComparisonType op) throws SqlException {
      Iterator<RowValueItem> other = row.iterator();
      boolean unknown = false;
      int c = 0;
      for (Object x : values) {
        Object y = other.next().getValue();
        if (x == null || y == null)
          unknown = true;
        else if ((c = ValueArithmetic.compare(x, y)) != 0)
          break;
      }
      // For = and <>, one differing non-null pair decides even after a NULL: (1, NULL) = (2, 5) is
      // FALSE.
      if (c != 0 && (op == ComparisonType.EQUAL || op == ComparisonType.NOT_EQUAL))
        return op == ComparisonType.NOT_EQUAL;
      Boolean verdict = SqlCriteria.test(op, c);
      if (verdict == null)
        throw new SqlException("ExecModel", "The engine does not compare with a subquery by " + op + ".");
      // For ordering, a NULL before the deciding pair makes the result unknown: (NULL, 1) < (5, 2)
      // is NULL.
      return unknown ? null : verdict;
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
      return new ColumnInfo(getName(), Types.BOOLEAN, 0);
    }
  }

  /**
   * A scalar subquery: the value of its one column in its one row, NULL for no row, an error for
   * more; or EXISTS: whether it returns a row.
   */
  private static class ValueSubQuery extends SubQueryBase {
    private final boolean exists;

    ValueSubQuery(SqlSubQueryExpression exp, String causeColumn, QueryNode parent, boolean nonCacheColumns, ExecModelContract driver,
        ConnectionContext connection, boolean exists) {
      super(exp, causeColumn, parent, nonCacheColumns, driver, connection);
      this.exists = exists;
    }

    @Override
    protected SubQueryResult copyWith(SqlSubQueryExpression exp, String causeColumn, QueryNode parent, boolean nonCacheColumns,
        ExecModelContract driver, ConnectionContext connection) {
      return new ValueSubQuery(exp, causeColumn, parent, nonCacheColumns, driver, connection, exists);
    }

    @Override
    protected boolean matches(IResultSet rs) {
      // A scalar subquery must return exactly one column; EXISTS takes any shape.
      return exists || rs.getColumnCount() == 1;
    }

    @Override
    protected RowValueItem toValue(IResultSet rs) throws Exception {
      boolean found = rs.next();
      if (exists)
        return new ResultValue(found, Types.BOOLEAN, false);
      Object v = found ? rs.getValue(0) : null;
      // Example: no row gives NULL, one row its first value, and a second row an error.
      if (found && rs.next())
        throw new SqlException("ExecModel", "The subquery [" + getName() + "] returns more than one row.");
      return new ResultValue(v, rs.getMetadata()[0].getDataType(), false);
    }

    @Override
    protected String describe() throws Exception {
      throw new MergeUnsupportedException("Method not supported");
    }

    @Override
    protected List<List<SqlExpression>> buildRows() {
      return null;
    }

    /** A scalar subquery's type is its column's: it runs once here for the query's own parameters. */
    @Override
    public void prepare(ConnectionContext context) throws Exception {
      super.prepare(context);
      // Runs once with no outer row when no metadata exists yet, so the column type is known
      // before any row is read.
      if (!exists && metadata() == null)
        evaluateLiteral(null);
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
      return exists ? new ColumnInfo(getName(), Types.BOOLEAN, 0) : new ColumnInfo(getName(), metadata()[0].getDataType(), metadata()[0].getColumnSize());
    }
  }

  /*
   * PIVOT, as QueryResolver.applyPivot rewrites it: the source's rows grouped by the other columns
   * and the pivot column, then per group of the other columns PIVOT_AGGREGATION(KEY_VALUE(pivot
   * value, aggregate)) maps each pivot value to its aggregate, and PIVOT(map, c1, c2, ...) in the
   * select list gives one column per pivot value named ci.
   */
  private static final String PIVOT = "_@@@PIVOT@@@_", COUNT_AGGREGATION = "_@@@PIVOT_COUNT_AGGREGATION@@@_";

  /**
   * Both pivot aggregation markers are built as PivotAggregation; only COUNT_AGGREGATION makes
   * missing values 0.
   */
  private static boolean isPivotAggregation(String name) {
    return "_@@@PIVOT_AGGREGATION@@@_".equalsIgnoreCase(name) || COUNT_AGGREGATION.equalsIgnoreCase(name);
  }

  /** The key a pivot value is found by in the map: its text, numbers in plain form, case ignored. */
  private static String pivotKey(Object value) {
    // Example: 10.00 and 10 both give "10", and "East" gives "east"; a column named 10 or EAST
    // then finds them.
    return (value instanceof Number ? ((BigDecimal) normal(value)).toPlainString() : TypeConverter.DEFAULT.format(value)).toLowerCase();
  }

  /** The columns of a PIVOT marker, one per pivot value. */
  private void pivot(SqlFormulaColumn marker, List<TreeNode> outputs, List<String> labels) throws Exception {
    SqlCollection<SqlExpression> params = marker.getParameters();
    // The first parameter builds the aggregate that yields the group's map; the rest name the
    // output columns.
    TreeNode map = build(params.get(0), null);
    for (int i = 1; i < params.size(); i++) {
      TreeNode node = new PivotColumn(((SqlColumn) params.get(i)).getColumnName(), map,
          COUNT_AGGREGATION.equalsIgnoreCase(((SqlColumn) params.get(0)).getColumnName()));
      node.setPosition(outputs.size());
      outputs.add(node);
      labels.add(node.getName());
    }
  }

  /** A column of a PIVOT: the value of its name in the group's map (0 for a missing one of COUNT). */
  private static class PivotColumn extends QueryElement implements TreeNode {
    private final TreeNode map;
    private final boolean count;

    PivotColumn(String name, TreeNode map, boolean count) {
      super(name, null);
      this.map = map;
      this.count = count;
      replaceChild(null, map);
    }

    public RowValueItem evaluateLiteral(DataRow row) throws Exception {
      // The column's own name, keyed the same way, is looked up in the group's map.
      Object v = ((Map<?, ?>) map.evaluateLiteral(row).getValue()).get(pivotKey(getName()));
      // A pivot value with no row in the group is NULL, or 0 under COUNT.
      return new ResultValue(v == null && count ? Long.valueOf(0) : v, getColumnInfo(-1, 0).getDataType(), row.usesRsbTime());
    }

    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
      return new ColumnInfo(getName(), map.getColumnInfo(-1, 0).getDataType(), 0);
    }
  }

  /** PIVOT_AGGREGATION(KEY_VALUE(key, value)): a group's map of pivot keys to values, of the values' type. */
  private static class PivotAggregation extends WindowAggregateColumn {
    PivotAggregation(SqlFormulaColumn c, QueryNode parent) {
      super(c, parent);
    }

    @Override
    protected Accumulator createAccumulator(TreeNode key, ConnectionContext context) throws Exception {
      return new Accumulator(getChildren().get(1).getMetaInfo(-1, 0), context) {
        public ValueNode selectFrame(DataRow frame, int position, boolean isPeer) {
          // A frame without the slot yet starts an empty map.
          return frame.size() <= position ? new SimpleValueNode(new HashMap<String, Object>()) : (ValueNode) frame.getNode(position);
        }

        @SuppressWarnings("unchecked")
        public ValueHolder step(ValueNode current, ValueHolder element, List<ValueHolder> extra, int order, boolean ignoreNull, int offset) {
          ((Map<String, Object>) current.getValue()).put(pivotKey(element.getValue()), extra.get(0).getValue());
          return current;
        }
      };
    }
  }

  /** What the formula nodes evaluate against: the connection's functions, the metadata of the nodes built. */
  private class Formulas extends FormulaEvaluationContext {
    public IDataConnection getConnection() {
      return model.getConnection();
    }

    /** The functions evaluated here convert their own arguments. */
    public IValueComparer getComparer() {
      return null;
    }

    public IValueConverter getConverter() {
      return null;
    }

    public IValueConverter getClientConverter() {
      return null;
    }

    public ColumnInfo getMetadata(SqlColumn column) {
      // Looked up by identity, so only the exact expression object that was built is found.
      TreeNode node = built.get(column);
      return node == null ? null : node.getColumnInfo(-1, 0);
    }

    public boolean getAcceptSourceDateTimeString() {
      return false;
    }

    public Hashtable<String, Object> getPreEvaluateValues() {
      return null;
    }
  }

  /**
   * A source joined by hash: its rows are read once into a table by the values of its side of the
   * join's equalities; each outer row meets the rows of its own values that meet the condition, a
   * LEFT join gives it with NULLs when none does.
   */
  private class HashJoin implements ExecNode {
    private final Source source;
    private final ExecNode rows;
    private TreeNode condition;
    private int width;
    private Map<RowValue, List<DataRow>> table;
    private DataRow outer;
    private List<DataRow> candidates;
    private int index;
    private boolean matched;

    HashJoin(Source source) {
      this.source = source;
      this.rows = source.node;
    }

    public ColumnInfo[] open(QueryOptions options, ColumnInfo[] outerColumns, int behavior) throws Exception {
      ColumnInfo[] columns = rows.open(options, outerColumns, behavior);
      width = columns.length;
      return columns;
    }

    public void setCondition(TreeNode condition) {
      this.condition = condition;
    }

    public void start(DataRow outer) throws Exception {
      // The source is read once, on the first outer row, and kept for every later one.
      if (table == null) {
        table = new HashMap<RowValue, List<DataRow>>();
        rows.start(null);
        for (DataRow row; (row = rows.next()) != null; ) {
          // The source row is first placed at its offset so the key nodes read it at their bound
          // positions.
          RowValue key = key(source.innerKeys, join(null, row), false);
          if (key != null)
            table.computeIfAbsent(key, k -> new ArrayList<DataRow>()).add(row);
        }
      }
      this.outer = outer;
      RowValue key = key(source.outerKeys, outer, false);
      // An outer row with a NULL key finds no candidates, so an INNER join drops it and a LEFT
      // join pads it.
      candidates = key == null ? null : table.get(key);
      index = 0;
      matched = false;
    }

    public DataRow next() throws Exception {
      while (candidates != null && index < candidates.size()) {
        DataRow row = join(outer, candidates.get(index++));
        // Candidates share the key, but the whole ON must still hold.
        if (condition == null || isTrue(condition.evaluateLiteral(row))) {
          matched = true;
          return row;
        }
      }
      // A LEFT join gives the outer row once with the source's columns NULL when no candidate
      // passes.
      if (source.type == JoinType.LEFT && !matched) {
        matched = true;
        return join(outer, null);
      }
      return null;
    }

    /** The outer row's values then the source's; NULLs for a missing outer row or source row. */
    private DataRow join(DataRow outer, DataRow row) {
      DataRow joined = new DataRow(false);
      // Example: offset 2, width 3 gives outer0, outer1, r0, r1, r2.
      for (int i = 0; i < source.offset; i++)
        joined.addValue(outer != null ? outer.getNode(i) : ConstantValues.NULL_VALUE);
      for (int i = 0; i < width; i++)
        joined.addValue(row != null ? row.getNode(i) : ConstantValues.NULL_VALUE);
      return joined;
    }

    public void close() throws Exception {
      rows.close();
    }
  }

  public boolean previous() throws Exception {
    return result.previous();
  }

  public boolean next() throws Exception {
    return result.next();
  }

  public boolean absolute(int row) throws Exception {
    return result.absolute(row);
  }

  /**
   * Nothing to release: the sources were closed in execute.
   */
  public void close() {
  }

  public void addNextPageWatcher(INextPageWatcher watcher) {
  }

  public ColumnInfo[] getMetadata() {
    return result.getMetadata();
  }

  public Object getValue(int column) throws Exception {
    return result.getValue(column);
  }

  /** The value in the type asked for, through its text as OdbcCursor reads it; null, or a column of that type, as kept. */
  public Object getValue(int column, int dataType) throws Exception {
    Object value = result.getValue(column);
    // No conversion when the value is null or the column already has the type asked for.
    if (value == null || dataType == getMetadata()[column].getDataType())
      return value;
    // Example: an Integer 5 asked for as VARCHAR is formatted as "5" and converted from that text.
    return TypeConverter.DEFAULT.convert(TypeConverter.DEFAULT.format(value), dataType, 0);
  }

  public int getColumnCount() {
    return result.getColumnCount();
  }

  public int getRowsAffected() {
    // -1: a query reports no affected rows.
    return -1;
  }
}
