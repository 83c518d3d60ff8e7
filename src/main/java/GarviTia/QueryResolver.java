/*
 * Resolves the column references of a parsed query tree against source-table metadata and builds
 * the per-table SELECT text that is sent for execution. getRootNodes builds the root, head, tail
 * and grouped node lists from the source map once and caches them. It also counts top-level roots
 * and fills the result column list. Most later calls depend on that list. initPlanner must run
 * before addTable, isJoinedTable, planTable and parseTable, because they all use the planner.
 * parseTable maps result columns to tables, writes SELECT ... FROM, and parses each planner query
 * part; normalizeParser records changed aliases in aliasOverrides, which resolveColumns later
 * consults. applyPivot rewrites a PIVOT or UNPIVOT table reference into nested derived selects.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.PIVOTType;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlPIVOT;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class QueryResolver
  implements QueryOptions
{
  /**
   * Only stored and read back through setResolved and isResolved; nothing in this class branches
   * on it.
   */
  private boolean resolved = false;
  /**
   * Set by setSources and read by getRootNodes, so it must be set before the first call that
   * reaches getRootNodes.
   */
  private TreeMap<String, SourceEntry> sourceMap;
  /**
   * Null until getRootNodes builds it, then cached; resolveNodeList replaces wildcard entries in
   * this list with their expanded columns.
   */
  private List<QueryNode> rootNodes;
  /**
   * rebuildColumns treats root indexes below this count as top-level; resolveNodeList raises it by
   * one less than the size of each wildcard expansion.
   */
  private int topLevelCount = 0;
  /**
   * Filled by getRootNodes with the head node first, followed by its flattened leaves; only the
   * first entry is walked when columns are collected or resolved.
   */
  private List<QueryNode> headNodes = new ArrayList<QueryNode>();
  /**
   * Same layout as headNodes, for the tail node picked out when joins are expanded.
   */
  private List<QueryNode> tailNodes = new ArrayList<QueryNode>();
  /**
   * One list per grouped boundary node, sorted by position, each starting with that node and
   * followed by its flattened leaves.
   */
  private List<List<QueryNode>> groupedNodes = new ArrayList<List<QueryNode>>();
  /**
   * When true, a topmost tail node that is not secondary goes to tailNodes instead of the root
   * list.
   */
  private boolean expandJoins = false;
  private ConnectionContext connection;
  /**
   * Keyed by table index; initPlanner passes the entry at index 0 to the planner.
   */
  private HashMap<Integer, List<SqlTable>> tablesByIndex = new HashMap();
  private QueryPlanner planner;
  /**
   * Built by rebuildColumns in root, head, tail order; getUniqueColumns and normalizeParser read
   * it.
   */
  private List<ColumnNode> resultColumns;
  /**
   * Maps a result column to the alias the normalizer gave it; resolveColumns uses it in place of
   * the column name for lookups.
   */
  private Hashtable<ColumnNode, String> aliasOverrides = new Hashtable();
  /**
   * Columns whose alias matches one of these are skipped when a wildcard is expanded.
   */
  private SqlCollection<SqlColumn> excludedColumns;
  /**
   * The nodes of every ParamSource stored here are resolved against each table in resolveNodeList.
   */
  private Hashtable<SqlQueryStatement, ParamSource> statementInfos = new Hashtable();
  private int rowOffset = 0;
  private int rowLimit = 0;
  private Hashtable<SqlTable, String> tableAliases = new Hashtable();
  private List<ExtraNode> extraNodes;
  
  /**
   * Carries the parsers built for one table and whether the planner asked for the query to be
   * parsed again.
   */
  class ParseResult implements ParsedQuery
  {
    private SqlParser[] parsers;
    private boolean reparse;
    
    public ParseResult(SqlParser[] parsers, boolean reparse)
    {
      this.parsers = parsers;
      this.reparse = reparse;
    }
    
    @Override
    public SqlParser[] getParsers()
    {
      return this.parsers;
    }
    
    @Override
    public boolean isReparse()
    {
      return this.reparse;
    }
  }
  
  /**
   * Only the connection is set here; sources, the planner and the tables are supplied by later
   * calls.
   */
  public QueryResolver(ConnectionContext connection)
  {
    this.connection = connection;
  }
  
  /**
   * Rebuilds resultColumns in this order: root node columns, then head columns, then tail columns.
   * With hide set, a regular SqlColumn from a non-top-level root is hidden when no
   * top-level root selects the same table and column. The lowercased name-plus-column key is the
   * comparison.
   */
  private void rebuildColumns(boolean hide)
    throws Exception
  {
    ArrayList<ColumnNode> localArrayList1 = new ArrayList();
    // The set exists only when hiding is requested, so it is touched only inside the hide branch.
    HashSet<String> localHashSet = hide ? new HashSet() : null;
    int i = 0;
    
    for (QueryNode localQueryNode : this.rootNodes)
    {
      List<ColumnNode> localList = collectColumnNodes(localQueryNode);
      localArrayList1.addAll(localList);
      if (hide)
      {
        for (ColumnNode localColumnNode : localList)
        {
          SqlExpression localSqlExpression = localColumnNode.getExpression();
          if ((localSqlExpression instanceof SqlColumn))
          {
            // Example: table name Orders and column Id give the key "ordersid"; an upper-case
            // variant in another root matches the same key.
            String str = (localColumnNode.getTable().getName() + localColumnNode.getColumnName()).toLowerCase();
            // Keys are collected only from roots whose index is below topLevelCount, so a later
            // root's column stays visible only if such a root already selected it.
            if (i < this.topLevelCount) {
              localHashSet.add(str);
            }
            else if ((this.connection.getColumnClassifier().classify(localSqlExpression) == ColumnFlag.REGULAR) && 
              (!localHashSet.contains(str))) {
              localColumnNode.setHidden(true);
            }
          }
        }
      }
      i++;
    }
    ArrayList<ColumnNode> localArrayList2 = new ArrayList();
    
    // only the first head and tail node is walked; its children are collected recursively
    Iterator ip = this.headNodes.iterator();
    if (ip.hasNext())
    {
      QueryNode localQueryNode = (QueryNode)ip.next();
      localArrayList2.addAll(collectColumnNodes(localQueryNode));
    }
    
    ip = this.tailNodes.iterator();
    if (ip.hasNext())
    {
      QueryNode localQueryNode = (QueryNode)ip.next();
      localArrayList2.addAll(collectColumnNodes(localQueryNode));
    }
    
    for (ColumnNode localColumnNode : localArrayList2) {
      localArrayList1.add(localColumnNode);
    }
    
    // Every collected column that reports it needs binding is bound to the connection, except
    // CalculatedColumn instances.
    for (ColumnNode localColumnNode : localArrayList1) {
      if (localColumnNode.needsBinding()) {
        if (!(localColumnNode instanceof CalculatedColumn)) {
          localColumnNode.bind(this.connection);
        }
      }
    }
    this.resultColumns = localArrayList1;
  }
  
  /**
   * Replaces each node by its leaf descendants, depth first, but keeps a ValueSource node whole
   * even if it has children. Example: A with no children and B whose only child is C give [A, C].
   */
  private List<QueryNode> flattenNodes(List<TreeNode> paramList)
  {
    ArrayList<QueryNode> localArrayList = new ArrayList();
    
    Iterator ip = paramList.iterator();
    while (ip.hasNext())
    {
      TreeNode localTreeNode = (TreeNode)ip.next();
      Object localObject;
      if ((localTreeNode instanceof ValueSource))
      {
        localArrayList.add((QueryNode)localTreeNode);
      }
      else
      {
        localObject = localTreeNode.getChildren();
        if ((localObject == null) || (((List)localObject).size() == 0)) {
          localArrayList.add((QueryNode)localTreeNode);
        } else {
          localArrayList.addAll(flattenNodes((List)localObject));
        }
      }
    }
    return localArrayList;
  }
  
  /**
   * Climbs parent links to the topmost ancestor and reports whether that ancestor is a RootNode.
   */
  private boolean isUnderRootNode(QueryNode paramQueryNode)
  {
    while (paramQueryNode.getParent() != null) {
      paramQueryNode = paramQueryNode.getParent();
    }
    return paramQueryNode instanceof RootNode;
  }
  
  /**
   * A null exclusion list matches nothing; otherwise the alias is tested against each excluded
   * column's alias with StringUtils.equalsText.
   */
  private boolean matchesExcludedColumn(String paramString)
  {
    if (this.excludedColumns != null)
    {
      Iterator ip = this.excludedColumns.iterator();
      SqlColumn localSqlColumn;
      while (ip.hasNext())
      {
        localSqlColumn = (SqlColumn)ip.next();
        if (StringUtils.equalsText(paramString, localSqlColumn.getAlias())) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Resolves a node and, depth first, all its children against one table. paramBoolean1 is passed
   * to wrapColumn, and paramBoolean2 requires a match on table alias. paramHashtable maps lookup
   * keys to column metadata, and paramInt is added to every ordinal. It returns a list only for a
   * wildcard column node whose table matches; every other node returns null.
   */
  private List<ColumnNode> resolveColumns(boolean paramBoolean1, boolean paramBoolean2, Hashtable<String, List<ColumnInfo>> paramHashtable, ColumnInfo[] paramArrayOfColumnInfo, QueryNode paramQueryNode, SqlTable paramSqlTable, int paramInt)
    throws Exception
  {
    List localList = paramQueryNode.getChildren();
    List<ColumnNode> localArrayList1 = null;
    if (localList != null)
    {
      Iterator ip = localList.iterator();
      while (ip.hasNext())
      {
        TreeNode localTreeNode = (TreeNode)ip.next();
        // Each child's wildcard expansion is recorded on this node with addExpandedChild, and the
        // list is then dropped so this node's own result does not inherit it.
        localArrayList1 = resolveColumns(paramBoolean1, paramBoolean2, paramHashtable, paramArrayOfColumnInfo, localTreeNode, paramSqlTable, paramInt);
        if (localArrayList1 != null)
        {
          Iterator localIterator = localArrayList1.iterator();
          while (localIterator.hasNext())
          {
            ColumnNode localColumnNode = (ColumnNode)localIterator.next();
            paramQueryNode.addExpandedChild(localTreeNode, localColumnNode);
          }
          localArrayList1 = null;
        }
      }
    }
    
    if ((paramQueryNode instanceof ColumnNode))
    {
      Object localObject = (ColumnNode)paramQueryNode;
      
      // A node under a RootNode is matched to the table by table name; any other node is matched
      // by table alias.
      boolean bool1 = isUnderRootNode(paramQueryNode);
      
      String str1 = bool1 ? ((ColumnNode)localObject).getTable().getName() : ((ColumnNode)localObject).getTable().getAlias();
      
      String str2 = bool1 ? paramSqlTable.getName() : paramSqlTable.getAlias();
      // A table mismatch returns null without an error, so the caller can try the node against its
      // next table.
      if (!StringUtils.equalsText(str1, str2)) {
        return null;
      }
      boolean bool2 = false;
      // A wildcard yields one copy of the node per metadata column. With paramBoolean2 set, only
      // columns of this table's alias are included, and excluded aliases are skipped.
      if (StringUtils.equalsText(((ColumnNode)localObject).getColumnName(), "*"))
      {
        localArrayList1 = new ArrayList();
        bool2 = true;
        boolean bool3 = getConnection().getOptions().isDeduplicateColumns();
        
        // With deduplication on, a column alias that repeats within the same table alias is
        // expanded only once.
        HashSet localHashSet = bool3 ? new HashSet() : null;
        
        for (ColumnInfo localColumnInfo : paramArrayOfColumnInfo) {
          if ((!paramBoolean2) || (StringUtils.equalsText(localColumnInfo.getTableAlias(), paramSqlTable.getAlias())))
          {
            String str3 = localColumnInfo.getColumnAlias();
            if (!matchesExcludedColumn(str3))
            {
              if (bool3)
              {
                // Example: column alias Id in table alias o gives the key "ido".
                String str4 = (localColumnInfo.getColumnAlias() + localColumnInfo.getTableAlias()).toLowerCase();
                
                if (localHashSet.contains(str4)) {
                  continue;
                }
                localHashSet.add(str4);
              }
              
              ColumnNode localColumnNode = ((ColumnNode)localObject).copy();
              localArrayList1.add(localColumnNode);
              // The bound index is the offset plus the column ordinal, e.g. offset 10 and ordinal
              // 3 give 13.
              localColumnNode.bindColumn(paramInt + localColumnInfo.getOrdinal(), wrapColumn(paramBoolean1, localColumnInfo, paramSqlTable.getAlias()));
            }
          }
        }
      }
      else
      {
        ColumnInfo localColumnInfo = null;
        // A node with a source name is first matched by that name against the column aliases, and
        // the first hit is used.
        if (((ColumnNode)localObject).hasSourceName()) {
          for (ColumnInfo localColumnInfo1 : paramArrayOfColumnInfo)
          {
            if (StringUtils.equalsText(localColumnInfo1.getColumnAlias(), ((ColumnNode)localObject).getSourceName()))
            {
              localColumnInfo = localColumnInfo1;
              break;
            }
          }
        }
        if (localColumnInfo == null)
        {
          // Without a source-name match, the lookup uses the normalizer's alias if one was
          // recorded, and otherwise the column name.
          String str6 = this.aliasOverrides.containsKey(localObject) ? this.aliasOverrides.get(localObject) : ((ColumnNode)localObject).getColumnName();
          // Example: name Id in table alias o gives "id::o" when matching by table alias, and "id"
          // otherwise.
          String str8 = (paramBoolean2 ? str6 + "::" + ((ColumnNode)localObject).getTable().getAlias() : str6).toLowerCase();
          if (paramHashtable.containsKey(str8))
          {
            List localList2 = (List)paramHashtable.get(str8);
            // Several metadata entries under one key are passed to SqlUtils.reportAmbiguousColumn,
            // and if that call returns, the first entry is used.
            if (localList2.size() > 1)
            {
              SqlUtils.reportAmbiguousColumn(((ColumnInfo)localList2.get(0)).getColumnAlias(), null);
            }
            localColumnInfo = (ColumnInfo)localList2.get(0);
          }
        }
        if (localColumnInfo != null)
        {
          bool2 = true;
          ((ColumnNode)localObject).bindColumn(paramInt + localColumnInfo.getOrdinal(), wrapColumn(paramBoolean1, localColumnInfo, paramSqlTable.getAlias()));
        }
      }
      // A column that is neither bound here nor a server value raises an error naming it as
      // alias.text, or just text when the node has no table alias.
      if ((!bool2) && (!((ColumnNode)localObject).isServerValue()))
      {
        String str5 = paramQueryNode.getTableAlias();
        str5 = StringUtils.isNullOrEmpty(str5) ? paramQueryNode.getText() : str5 + "." + paramQueryNode.getText();
        throw new Exception("Column or function '" + str5 + "' is not recognized");
      }
    }
    return localArrayList1;
  }
  
  /**
   * Returns the metadata unchanged when wrapping is off or the alias starts with the given prefix.
   * Otherwise it copies the metadata with the given string as its table alias.
   */
  private ColumnInfo wrapColumn(boolean paramBoolean, ColumnInfo paramColumnInfo, String paramString)
  {
    if (!paramBoolean) {
      return paramColumnInfo;
    }
    if ((paramString != null) && (paramString.startsWith("mq1234567890"))) {
      return paramColumnInfo;
    }
    String str = paramColumnInfo.getExtraInfo("InternalTableName");
    List localList = null;
    
    // Extra info is carried over only when InternalTableName is non-empty; the copy then gets
    // every name/value pair followed by an InternalTableName pair with an empty value, otherwise
    // no extra list.
    if ((str != null) && (str.length() > 0))
    {
      localList = new ArrayList();
      
      for (String localObject : paramColumnInfo.listExtraInfoNames())
      {
        localList.add(localObject);
        localList.add(paramColumnInfo.getExtraInfo(localObject));
      }
      localList.add("InternalTableName");
      localList.add("");
    }
    return new MetaInfo(paramColumnInfo.getOrdinal(), paramColumnInfo.getCatalogName(), paramColumnInfo.getSchemaName(), paramColumnInfo.getTableName(), paramString, paramColumnInfo.getColumnName(), paramColumnInfo.getColumnAlias(), paramColumnInfo.getDataType(), paramColumnInfo.getBinaryDataType(), paramColumnInfo.getColumnSize(), paramColumnInfo.getPrecision(), paramColumnInfo.getScale(), paramColumnInfo.getIsDbGenerated(), paramColumnInfo.getIsOwnedByDB(), paramColumnInfo.getIsHidden(), paramColumnInfo.getIsNullable(), paramColumnInfo.getIsReadonly(), paramColumnInfo.getIsKey(), paramColumnInfo.getIsAutoIncrement(), paramColumnInfo.getDescription(), paramColumnInfo.getReference(), localList);
  }
  
  /**
   * Groups the unique result columns by table and appends each table it handles to paramList, in
   * the order they are met.
   */
  private Hashtable<SqlTable, List<ColumnNode>> mapTableColumns(SqlTable paramSqlTable, List<SqlTable> paramList)
    throws Exception
  {
    Hashtable<SqlTable, List<ColumnNode>> localHashtable = new Hashtable();
    // A plain table maps to the columns whose table alias equals its own.
    if (!paramSqlTable.isNestedJoinTable())
    {
      localHashtable.put(paramSqlTable, getUniqueColumns(paramSqlTable.getAlias()));
      paramList.add(paramSqlTable);
      return localHashtable;
    }
    // For a nested join, all unique columns are fetched once and handed out by case-insensitive
    // alias match to each joined table.
    List localList1 = getUniqueColumns((String)null);
    
    String str;
    List<ColumnNode> localList;
    for (SqlTable localSqlTable : SqlUtils.getJoinedTables(paramSqlTable))
    {
      str = localSqlTable.getAlias();
      localList = new ArrayList();
      localHashtable.put(localSqlTable, localList);
      paramList.add(localSqlTable);
      // The index advances only when nothing is removed, because remove shifts the next column
      // into slot i; a column goes to the first joined table with its alias, and columns matching
      // none are left out.
      for (int i = 0; i < localList1.size();) {
        if (str.equalsIgnoreCase(((ColumnNode)localList1.get(i)).getTableAlias()))
        {
          localList.add((ColumnNode)localList1.remove(i));
        }
        else {
          i++;
        }
      }
    }
    return localHashtable;
  }
  
  @Override
  public void setResolved(boolean resolved)
  {
    this.resolved = resolved;
  }
  
  @Override
  public boolean isResolved()
  {
    return this.resolved;
  }
  
  @Override
  public void setSources(TreeMap<String, SourceEntry> sources, boolean expandJoins)
  {
    this.sourceMap = sources;
    this.expandJoins = expandJoins;
  }
  
  /**
   * Resolves every root node against every table, splices wildcard expansions into the list, and
   * resolves the first head node, the first tail node and the ParamSource nodes. It then rebuilds
   * the result columns without hiding.
   */
  private void resolveNodeList(List<QueryNode> paramList, boolean paramBoolean1, boolean paramBoolean2, List<SqlTable> paramList1, Hashtable<String, List<ColumnInfo>> paramHashtable, ColumnInfo[] paramArrayOfColumnInfo, int paramInt)
    throws Exception
  {
    Iterator ip = null;
    // The list size is read again on every pass, so the loop sees columns spliced in at the
    // current index.
    for (int i = 0; i < paramList.size(); i++)
    {
      QueryNode localQueryNode = paramList.get(i);
      
      ip = paramList1.iterator();
      
      while (ip.hasNext())
      {
        SqlTable localSqlTable = (SqlTable)ip.next();
        List localList = resolveColumns(paramBoolean1, paramBoolean2, paramHashtable, paramArrayOfColumnInfo, localQueryNode, localSqlTable, paramInt);
        if ((localList != null) && (localList.size() > 0))
        {
          // replace the wildcard node by its expanded columns
          paramList.remove(i);
          // Example: a wildcard at index 2 that expands to 3 columns fills indexes 2 to 4, and i
          // and topLevelCount each grow by 2 so the loop moves past the new columns.
          int j = i;
          Iterator localIterator = localList.iterator();
          while (localIterator.hasNext())
          {
            ColumnNode localColumnNode = (ColumnNode)localIterator.next();
            paramList.add(j++, localColumnNode);
          }
          int k = localList.size() - 1;
          i += k;
          this.topLevelCount += k;
        }
      }
    }
    
    Iterator localIterator = paramList1.iterator();
    while (localIterator.hasNext())
    {
      SqlTable localSqlTable = (SqlTable)localIterator.next();
      // The head, tail and ParamSource nodes are resolved only for binding; their return values
      // are not spliced anywhere.
      ip = this.headNodes.iterator();
      if (ip.hasNext())
      {
        QueryNode localQueryNode = (QueryNode)ip.next();
        resolveColumns(paramBoolean1, paramBoolean2, paramHashtable, paramArrayOfColumnInfo, localQueryNode, localSqlTable, paramInt);
      }
      
      ip = this.tailNodes.iterator();
      if (ip.hasNext())
      {
        QueryNode localQueryNode = (QueryNode)ip.next();
        resolveColumns(paramBoolean1, paramBoolean2, paramHashtable, paramArrayOfColumnInfo, localQueryNode, localSqlTable, paramInt);
      }
      
      Iterator iterator2 = this.statementInfos.values().iterator();
      while (iterator2.hasNext())
      {
        ParamSource localObject2 = (ParamSource)iterator2.next();
        for (TreeNode treenode : localObject2.getNodes()) {
          resolveColumns(paramBoolean1, paramBoolean2, paramHashtable, paramArrayOfColumnInfo, treenode, localSqlTable, paramInt);
        }
      }
    }
    // Columns are collected again so resultColumns reflects the spliced lists; hiding is not
    // applied on this pass.
    rebuildColumns(false);
  }
  
  /**
   * Resets every node in the root, head and tail lists; the root list is null until getRootNodes
   * has run, and the null check covers that case.
   */
  @Override
  public void resetAll()
    throws Exception
  {
    if (this.rootNodes != null) {
      for (QueryNode node : rootNodes) {
        node.reset();
      }
    }
    if (this.headNodes != null) {
      for (QueryNode node : headNodes) {
        node.reset();
      }
    }
    if (this.tailNodes != null) {
      for (QueryNode node : tailNodes) {
        node.reset();
      }
    }
  }
  
  /**
   * The root list goes to the connection's ParamSource only when the connection has one.
   */
  private void notifyStatementInfo(List<QueryNode> rootNodes) throws Exception {
    ParamSource paramSource = this.connection.getParamSource();
    if (paramSource != null) {
      paramSource.bindNodes(rootNodes);
    }
  }
  
  /**
   * getRootNodes builds and caches the roots first if no earlier call did.
   */
  @Override
  public void resolveAll(boolean wrap, boolean byTableAlias, List<SqlTable> tables, Hashtable<String, List<ColumnInfo>> byName, ColumnInfo[] columns, int offset)
    throws Exception
  {
    resolveNodeList(getRootNodes(), wrap, byTableAlias, tables, byName, columns, offset);
  }
  
  @Override
  public ConnectionContext getConnection()
  {
    return this.connection;
  }
  
  /**
   * Collects columns in post-order: the columns under each child come first, then the node itself
   * if it is a ColumnNode.
   */
  private List<ColumnNode> collectColumnNodes(QueryNode paramQueryNode)
  {
    ArrayList<ColumnNode> localArrayList = new ArrayList();
    
    List localList = paramQueryNode.getChildren();
    if (localList != null)
    {
      Iterator ip = localList.iterator();
      while (ip.hasNext()) {
        localArrayList.addAll(collectColumnNodes((QueryNode)ip.next()));
      }
    }
    if ((paramQueryNode instanceof ColumnNode)) {
      localArrayList.add((ColumnNode)paramQueryNode);
    }
    return localArrayList;
  }
  
  /**
   * Writes catalog, schema and name, each quoted, with a dot only between parts that are present.
   * It then adds a quoted AS alias for a non-empty alias and appends any cross apply text.
   */
  private StringBuilder appendTableName(StringBuilder paramStringBuilder, SqlTable paramSqlTable)
    throws Exception
  {
    boolean bool = false;
    if (paramSqlTable.getCatalog() != null)
    {
      paramStringBuilder = IdentifierQuoter.appendQuoted(paramStringBuilder, paramSqlTable.getCatalog());bool = true;
    }if (paramSqlTable.getSchema() != null)
    {
      if (bool)
        paramStringBuilder.append(".");
      paramStringBuilder = IdentifierQuoter.appendQuoted(paramStringBuilder, paramSqlTable.getSchema());bool = true;
    }
    
    if (paramSqlTable.getName() != null)
    {
      if (bool)
        paramStringBuilder.append(".");
      paramStringBuilder = IdentifierQuoter.appendQuoted(paramStringBuilder, paramSqlTable.getName());
    }
    String str = paramSqlTable.getAlias();
    if (!StringUtils.isNullOrEmpty(str))
    {
      paramStringBuilder.append(" AS ");
      paramStringBuilder = IdentifierQuoter.appendQuoted(paramStringBuilder, str);
    }
    SqlCrossApply localSqlCrossApply = paramSqlTable.getCrossApply();
    if (localSqlCrossApply != null)
    {
      SqlBuilder localSqlBuilder = SqlBuilder.createBuilder();
      paramStringBuilder.append(localSqlBuilder.buildCrossApply(localSqlCrossApply));
    }
    return paramStringBuilder;
  }
  
  /**
   * The planner turns the roots, tables and alias into query parts. Each part is appended, after
   * one space, to its own copy of the SELECT ... FROM prefix, then parsed and normalized.
   */
  private ParseResult buildParsers(StringBuilder paramStringBuilder, List<SqlTable> paramList, String paramString, ProviderConfig paramProviderConfig)
    throws Exception
  {
    QueryPlanner.PlanResult planResult = this.planner.buildPlan(getRootNodes(), paramList, paramString);
    String[] queryParts = planResult.getQueries();
    SqlParser[] parsers = new SqlParser[queryParts.length];
    int i = 0;
    for (String queryPart : queryParts)
    {
      StringBuilder queryBuilder = new StringBuilder(paramStringBuilder);
      queryBuilder.append(" ").append(queryPart);
      SqlParser parser=SqlParser.Parse(queryBuilder.toString());
      normalizeParser(paramProviderConfig, parser);
      parsers[i++] = parser;
    }
    return new ParseResult(parsers, planResult.needsReparse());
  }
  
  /**
   * Runs the provider's normalizer on the parser and records, for each select column whose alias
   * it changed, the new alias against the matching result columns.
   */
  private void normalizeParser(ProviderConfig paramProviderConfig, SqlParser paramSqlParser)
    throws Exception
  {
    // Cleared on every call, so only the alias changes of the most recently normalized parser
    // remain for resolveColumns.
    this.aliasOverrides.clear();
    
    SqlCollection<SqlColumn> localSqlCollection1 = (SqlCollection)paramSqlParser.getSelect().getColumns().clone();
    
    SqlParser.normalize(paramSqlParser, paramProviderConfig, new NameNormalizer(paramProviderConfig.getNamingOptions()), paramProviderConfig.getNormalizeFlags());
    
    SqlCollection<SqlColumn> localSqlCollection2 = (SqlCollection)paramSqlParser.getSelect().getColumns().clone();
    // Columns before and after normalizing are paired by index, so this relies on normalization
    // keeping their count and order.
    for (int i = 0; i < localSqlCollection1.size(); i++)
    {
      SqlColumn localSqlColumn1 = localSqlCollection1.get(i);
      SqlColumn localSqlColumn2 = localSqlCollection2.get(i);
      if (!StringUtils.equalsText(localSqlColumn1.getAlias(), localSqlColumn2.getAlias())) {
        // remember the alias the normalizer gave to each column
        Iterator ip = this.resultColumns.iterator();
        while (ip.hasNext())
        {
          ColumnNode localColumnNode = (ColumnNode)ip.next();
          // A result column matches when its name equals the old alias and its table alias matches
          // the column's table alias; a result column without a table is compared as an empty
          // alias.
          if ((StringUtils.equalsText(localColumnNode.getColumnName(), localSqlColumn1.getAlias())) && (localSqlColumn1.getTable() != null) && (StringUtils.equalsText(localColumnNode.getTable() == null ? "" : localColumnNode.getTable().getAlias(), localSqlColumn1.getTable().getAlias()))) {
            this.aliasOverrides.put(localColumnNode, localSqlColumn2.getAlias());
          }
        }
      }
    }
  }
  
  /**
   * Builds SELECT, optionally DISTINCT, then the columns of each table in paramList, then FROM
   * with the nested join, the table-valued function or the quoted table name.
   */
  private StringBuilder buildSelectClause(SqlTable paramSqlTable, List<SqlTable> paramList, Hashtable<SqlTable, List<ColumnNode>> paramHashtable, boolean paramBoolean, ProviderConfig paramProviderConfig)
    throws Exception
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("SELECT ");
    if (paramBoolean) {
      localStringBuilder.append("DISTINCT ");
    }
    // Stays true only when no table has any mapped column; in that case the first table supplies a
    // wildcard or its default columns.
    boolean bool1 = true;
    
    for (SqlTable localSqlTable1 : paramList) {
      if (paramHashtable.get(localSqlTable1).size() > 0)
      {
        bool1 = false;
        break;
      }
    }
    
    boolean bool5 = false;
    for (SqlTable localSqlTable1 : paramList)
    {
      List<ColumnNode> localList = paramHashtable.get(localSqlTable1);
      boolean bool2 = localList.size() == 0;
      boolean bool3 = false;
      boolean bool4 = false;
      
      for (ColumnNode localColumnNode : localList)
      {
        // Once any column's source name is "*", the flag stays true; the next line likewise turns
        // true once any column is a server value or has a source name.
        bool3 = (!bool3) && (!StringUtils.equalsText(localColumnNode.getSourceName(), "*")) ? false : true;
        bool4 = (!bool4) && (!localColumnNode.isServerValue()) && (!localColumnNode.hasSourceName()) ? false : true;
      }
      // With deduplication on, a table that has columns lists them one by one instead of emitting
      // a wildcard.
      if ((getConnection().getOptions().isDeduplicateColumns()) && (localList.size() > 0)) {
        bool3 = false;
      }
      if ((bool2) || (bool3))
      {
        SqlBuilder localSqlBuilder = SqlBuilder.createBuilder();
        SqlCollection localSqlCollection = new SqlCollection();
        if ((localList.size() > 0) || (bool1)) {
          // The wildcard is qualified with the current table whenever the map has any entries.
          localSqlCollection.add(new SqlWildcardColumn(paramHashtable.size() > 0 ? localSqlTable1 : null));
        }
        // With nothing selected at all and a table that is not part of a join, its default columns
        // replace the wildcard when metadata provides them.
        if ((bool1) && (localList.size() == 0) && (!isJoinedTable(paramSqlTable)))
        {
          SqlCollection localSqlCollection1 = buildDefaultColumns(paramProviderConfig, localSqlTable1);
          if (localSqlCollection1 != null)
          {
            localSqlCollection.clear();
            localSqlCollection.addAll(localSqlCollection1);
          }
        }
        if (localSqlCollection.size() > 0)
        {
          if (bool5) {
            localStringBuilder.append(", ");
          }
          localStringBuilder.append(localSqlBuilder.buildColumns(localSqlCollection));
          bool5 = true;
        }
        // Cleared after the first table that takes this branch, so later tables never get the
        // nothing-selected wildcard or default columns.
        bool1 = false;
      }
      // Without a wildcard, every column is written; after a wildcard, only server values and
      // columns with a source name are added.
      if ((!bool3) || (bool4))
      {
        for (ColumnNode localObject2 : localList)
        {
          if ((!bool3) || (localObject2.isServerValue()) || (localObject2.hasSourceName()))
          {
            localStringBuilder = localObject2.appendTo(bool5 ? localStringBuilder.append(", ") : localStringBuilder);bool5 = true;
          }
        }
      }
      // A pivoted table adds one formula column built from the value column, the pivot column for
      // UNPIVOT, and the pivot's column list retargeted to this table; it is always written after
      // a comma.
      if (localSqlTable1.getPivot() != null)
      {
        SqlPIVOT localSqlPIVOT = localSqlTable1.getPivot();
        SqlCollection localSqlCollection = new SqlCollection();
        localSqlCollection.add(localSqlPIVOT.getValueColumn());
        if (localSqlPIVOT.getType() == PIVOTType.UNPIVOT) {
          localSqlCollection.add(localSqlPIVOT.getPivotColumn());
        }
        for (SqlExpression localSqlExpression : localSqlPIVOT.getColumnList())
        {
          if ((localSqlExpression instanceof SqlColumn)) {
            localSqlCollection.add(retargetColumn((SqlColumn)localSqlExpression, localSqlTable1));
          }
        }
        String str = localSqlPIVOT.getType() == PIVOTType.PIVOT ? "_@@@PIVOT@@@_" : "_@@@UNPIVOT@@@_";
        
        String str1 = localSqlTable1.getAlias();
        SqlFormulaColumn localSqlFormulaColumn = StringUtils.isNullOrEmpty(str1) ? new SqlFormulaColumn(str, localSqlCollection) : new SqlFormulaColumn(str, str1, localSqlCollection);
        SqlCollection localSqlCollection1 = new SqlCollection();
        localSqlCollection1.add(localSqlFormulaColumn);
        localStringBuilder.append(", ").append(SqlBuilder.createBuilder().buildColumns(localSqlCollection1));
      }
    }
    localStringBuilder.append(" FROM ");
    if (paramSqlTable.isNestedJoinTable()) {
      localStringBuilder.append(SqlBuilder.createBuilder().buildTable(paramSqlTable.getNestedJoin()));
    } else if (paramSqlTable.isFunctionValueTable()) {
      localStringBuilder.append(SqlBuilder.createBuilder().buildTableValueFunction(paramSqlTable.getTableValueFunction()));
    } else {
      localStringBuilder = appendTableName(localStringBuilder, paramSqlTable);
    }
    return localStringBuilder;
  }
  
  /**
   * Chooses the columns to select when a query names none. Key columns come first, then the first
   * column not marked as a pseudo column, then the first column of all. With no column metadata it
   * returns null. Example: [Id (key), Name] gives Id, and [Row (pseudo), Name] with no keys gives
   * Name.
   */
  public static SqlCollection<SqlColumn> buildDefaultColumns(ProviderConfig paramProviderConfig, SqlTable paramSqlTable)
    throws Exception
  {
    ColumnInfo[] arrayOfColumnInfo = paramProviderConfig.getColumns(paramSqlTable.getCatalog(), paramSqlTable.getSchema(), paramSqlTable.getName());
    if (arrayOfColumnInfo.length == 0) {
      return null;
    }
    SqlCollection localSqlCollection = new SqlCollection();
    
    for (ColumnInfo localColumnInfo : arrayOfColumnInfo) {
      if (localColumnInfo.getIsKey()) {
        localSqlCollection.add(new SqlGeneralColumn(paramSqlTable, localColumnInfo.getColumnName()));
      }
    }
    if (localSqlCollection.size() == 0) {
      for (ColumnInfo localColumnInfo : arrayOfColumnInfo) {
        if (!StringUtils.equalsText(localColumnInfo.getExtraInfo("IsPseudoColumn"), "true"))
        {
          localSqlCollection.add(new SqlGeneralColumn(paramSqlTable, localColumnInfo.getColumnName()));
          break;
        }
      }
    }
    if (localSqlCollection.size() == 0) {
      localSqlCollection.add(new SqlGeneralColumn(paramSqlTable, arrayOfColumnInfo[0].getColumnName()));
    }
    return localSqlCollection;
  }
  
  /**
   * The planner must already exist, so initPlanner has to run before this.
   */
  @Override
  public void addTable(SqlTable table) throws Exception
  {
    List localList = new ArrayList();
    localList.add(table);
    this.planner.addTables(getRootNodes(), localList);
  }
  
  /**
   * Built once and cached; later calls return the same list, including any wildcard splicing done
   * since.
   */
  @Override
  public List<QueryNode> getRootNodes()
    throws Exception
  {
    if (this.rootNodes != null) {
      return this.rootNodes;
    }
    HashSet<QueryNode> localHashSet1 = null;
    HashSet<QueryNode> localHashSet2 = new HashSet<QueryNode>();
    
    QueryNode localQueryNode1 = null;
    QueryNode localQueryNode2 = null;
    
    Iterator localIterator = this.sourceMap.values().iterator();
    QueryNode localQueryNode3;
    while (localIterator.hasNext())
    {
      SourceEntry sourceEntry = (SourceEntry)localIterator.next();
      
      Iterator ip = sourceEntry.getNodes().iterator();
      while (ip.hasNext())
      {
        QueryNode localQueryNode4;
        // Climbs from each source node to its topmost ancestor and records every grouped node
        // whose parent is not grouped.
        for (localQueryNode4 = (TreeNode)ip.next(); localQueryNode4.getParent() != null; localQueryNode4 = localQueryNode3)
        {
          localQueryNode3 = localQueryNode4.getParent();
          if ((localQueryNode4.isGrouped()) && (!localQueryNode3.isGrouped()))
          {
            if (localHashSet1 == null) {
              localHashSet1 = new HashSet();
            }
            localHashSet1.add(localQueryNode4);
          }
        }
        // The last head found becomes the head node; with expandJoins, the last non-secondary tail
        // becomes the tail node; every other topmost node becomes a root.
        if (localQueryNode4.isHead())
        {
          localQueryNode2 = localQueryNode4;
        }
        else if ((!this.expandJoins) || ((!localQueryNode4.isTail()) || (localQueryNode4.isSecondary())))
        {
          if (localQueryNode4.isGrouped())
          {
            if (localHashSet1 == null) {
              localHashSet1 = new HashSet();
            }
            localHashSet1.add(localQueryNode4);
          }
          // The set keeps a topmost node shared by several sources only once.
          if (!localHashSet2.contains(localQueryNode4)) {
            localHashSet2.add(localQueryNode4);
          }
        } else {
          localQueryNode1 = localQueryNode4;
        }
      }
    }
    if (localQueryNode2 != null)
    {
      this.headNodes = flattenNodes(localQueryNode2.getChildren());
      this.headNodes.add(0, localQueryNode2);
    }
    if (localQueryNode1 != null)
    {
      this.tailNodes = flattenNodes(localQueryNode1.getChildren());
      this.tailNodes.add(0, localQueryNode1);
    }
    if (localHashSet1 != null)
    {
      List localArrayList1 = new ArrayList();
      
      localIterator = localHashSet1.iterator();
      while (localIterator.hasNext())
      {
        localQueryNode3 = (QueryNode)localIterator.next();
        localArrayList1.add(localQueryNode3);
      }
      // Grouped lists are ordered by node position, and each list starts with the group node
      // followed by its flattened leaves.
      Collections.sort(localArrayList1, new PositionComparator());
      
      localIterator = localArrayList1.iterator();
      while (localIterator.hasNext())
      {
        localQueryNode3 = (QueryNode)localIterator.next();
        List localList = flattenNodes(localQueryNode3.getChildren());
        localList.add(0, localQueryNode3);
        this.groupedNodes.add(localList);
      }
    }
    ArrayList<QueryNode> localArrayList2 = new ArrayList();
    
    Iterator localObject5 = localHashSet2.iterator();
    while (localObject5.hasNext())
    {
      QueryNode localObject4 = (QueryNode)localObject5.next();
      localArrayList2.add(localObject4);
    }
    Collections.sort(localArrayList2, new PositionComparator());
    
    this.topLevelCount = 0;
    
    // Only roots that are not secondary, tail or optional count as top-level.
    for (QueryNode localQueryNode4 : localArrayList2)
    {
      if ((!localQueryNode4.isSecondary()) && (!localQueryNode4.isTail()) && (!localQueryNode4.isOptional())) {
        this.topLevelCount += 1;
      }
    }
    this.rootNodes = localArrayList2;
    
    // Columns are built with hiding on here, after topLevelCount is known, and the ParamSource is
    // then given the final roots.
    rebuildColumns(true);
    notifyStatementInfo(rootNodes);
    return localArrayList2;
  }
  
  @Override
  public int getTopLevelCount()
  {
    return this.topLevelCount;
  }
  
  @Override
  public int getRowOffset()
  {
    return this.rowOffset;
  }
  
  @Override
  public void setRowOffset(int offset)
  {
    this.rowOffset = offset;
  }
  
  @Override
  public int getRowLimit()
  {
    return this.rowLimit;
  }
  
  @Override
  public void setRowLimit(int limit)
  {
    this.rowLimit = limit;
  }
  
  @Override
  public List<QueryNode> getHeadNodes()
  {
    return this.headNodes;
  }
  
  @Override
  public List<QueryNode> getTailNodes()
  {
    return this.tailNodes;
  }
  
  @Override
  public List<List<QueryNode>> getGroupedNodes()
  {
    return this.groupedNodes;
  }
  
  /**
   * Returns null for an index that was never stored.
   */
  @Override
  public List<SqlTable> getTablesAt(int index)
  {
    return this.tablesByIndex.get(Integer.valueOf(index));
  }
  
  @Override
  public void putTablesAt(int index, List<SqlTable> tables)
  {
    if (this.tablesByIndex == null) {
      this.tablesByIndex = new HashMap();
    }
    this.tablesByIndex.put(Integer.valueOf(index), tables);
  }
  
  /**
   * Creates the planner only on the first call; later calls do nothing, whatever arguments they
   * pass.
   */
  @Override
  public void initPlanner(int sliceSize, int maxSlices)
    throws Exception
  {
    if (this.planner == null)
    {
      this.planner = new QueryPlanner(sliceSize, maxSlices, this.connection);
      
      List localObject;
      // Extra nodes, when set, are passed to the planner after the root nodes, so setExtraNodes
      // must be called before the first initPlanner to take effect.
      if (this.extraNodes != null)
      {
        localObject = new ArrayList();
        Iterator localIterator = getRootNodes().iterator();
        while (localIterator.hasNext())
        {
          QueryNode localQueryNode = (QueryNode)localIterator.next();
          localObject.add(localQueryNode);
        }
        localIterator = this.extraNodes.iterator();
        while (localIterator.hasNext())
        {
          ExtraNode localExtraNode = (ExtraNode)localIterator.next();
          localObject.add(localExtraNode);
        }
      }
      else
      {
        localObject = getRootNodes();
      }
      // The planner receives the tables stored at index 0, which is null if putTablesAt was never
      // called with 0.
      this.planner.initialize(localObject, this.tablesByIndex.get(Integer.valueOf(0)), (PlanHint)null);
    }
  }
  
  @Override
  public boolean isJoinedTable(SqlTable table)
  {
    return this.planner.isJoined(table);
  }
  
  @Override
  public void putTableAlias(SqlTable table, String alias)
  {
    // A null alias is ignored rather than stored.
    if (alias != null) {
      this.tableAliases.put(table, alias);
    }
  }
  
  /**
   * Reports whether an alias was recorded for the table before removing it.
   */
  @Override
  public boolean removeTableAlias(SqlTable table)
  {
    if (!this.tableAliases.containsKey(table)) {
      return false;
    }
    this.tableAliases.remove(table);
    return true;
  }
  
  @Override
  public TablePlan planTable(SqlTable table, int index) throws Exception
  {
    return this.planner.createTablePlan(table, index, null);
  }
  
  /**
   * Builds the parsers for one table: either a single pass-through parser for a native query, or a
   * generated SELECT split into planner query parts.
   */
  @Override
  public ParsedQuery parseTable(boolean distinct, SqlTable table, ProviderConfig config)
    throws Exception
  {
    // The native-query path needs exactly one argument that evaluates to a string; that string
    // becomes one unparsed pass-through statement and is never reparsed.
    if ((SqlUtils.isNativeQueryFunction(table)) && (getConnection().getOptions().isNativeQueryEnabled()))
    {
      SqlCollection localSqlCollection = table.getTableValueFunction().getValues();
      if ((localSqlCollection == null) || (localSqlCollection.size() != 1)) {
        throw new Exception("The native query cannot be spotted from the SELECT statement with table-valued function");
      }
      StringBuilder localStringBuilder = new StringBuilder();
      SqlValue localSqlValue = ((SqlExpression)localSqlCollection.get(0)).evaluate();
      if ((localSqlValue == null) || (localSqlValue.getValueType() != SqlValueType.STRING)) {
        throw new Exception("Cannot extract the native query");
      }
      localStringBuilder.append(localSqlValue.getValueAsString("Unknown native query"));
      
      String str = localStringBuilder.toString();
      SqlPassThroughStatement localSqlPassThroughStatement = new SqlPassThroughStatement(new SqlTokenizer(str), null);
      
      SqlParser[] arrayOfSqlParser = { new SqlParser(str, localSqlPassThroughStatement, StatementType.UNPARSED) };
      
      return new ParseResult(arrayOfSqlParser, false);
    }
    // Columns are grouped per table, written as SELECT ... FROM, and then combined with the
    // planner's query parts using the alias recorded for this table.
    ArrayList<SqlTable> localArrayList = new ArrayList();
    Hashtable<SqlTable, List<ColumnNode>> localHashtable = mapTableColumns(table, localArrayList);
    StringBuilder localStringBuilder = buildSelectClause(table, localArrayList, localHashtable, distinct, config);
    
    return buildParsers(localStringBuilder, localArrayList, this.tableAliases.get(table), config);
  }
  
  /**
   * Rebinds a general or wildcard column to the given table, keeping name, alias, value expression
   * and alias flag; any other column type is returned as it is.
   */
  private SqlExpression retargetColumn(SqlColumn paramSqlColumn, SqlTable paramSqlTable)
  {
    if ((paramSqlColumn instanceof SqlGeneralColumn)) {
      if ((paramSqlColumn instanceof SqlWildcardColumn)) {
        paramSqlColumn = new SqlWildcardColumn(paramSqlTable);
      } else {
        paramSqlColumn = new SqlGeneralColumn(paramSqlTable, paramSqlColumn.getColumnName(), paramSqlColumn.getAlias(), paramSqlColumn.getValueExpr(), paramSqlColumn.hasAlias());
      }
    }
    return paramSqlColumn;
  }
  
  /**
   * Collects the result columns for one table alias, or for every table when the alias is null,
   * and keeps only the first column for each key.
   */
  @Override
  public List<ColumnNode> getUniqueColumns(String tableAlias) throws Exception
  {
    // Called only so that resultColumns is built before it is read.
    getRootNodes();
    
    HashSet localHashSet = new HashSet();
    
    ArrayList localArrayList = new ArrayList();
    
    for (ColumnNode localColumnNode : this.resultColumns)
    {
      Check.verify(localColumnNode.getTable() != null);
      // A null alias takes every column except NamedColumn instances; otherwise a column must have
      // exactly this table alias.
      if (((tableAlias == null) && (!(localColumnNode instanceof NamedColumn))) || 
        (StringUtils.equalsText(localColumnNode.getTable().getAlias(), tableAlias)))
      {
        if (localColumnNode.isServerValue())
        {
          // Optional server values that are not head columns are skipped. Head, tail, secondary,
          // server-function or pseudo-column server values raise an error, and any other server
          // value is kept.
          if ((localColumnNode.isOptional()) && (!localColumnNode.isHead())) {
            continue;
          }
          if ((localColumnNode.isServerFunction()) || (localColumnNode.isPseudoColumn()) || (localColumnNode.isTail()) || 
            (localColumnNode.isSecondary()) || (localColumnNode.isHead())) {
            throw new Exception("Query cannot be executed since there are no results for server function or pseudo-column value: " + localColumnNode.getText());
          }
        }
        String str1 = localColumnNode.getColumnName();
        if (str1 != null)
        {
          String str2 = localColumnNode.getTable().getAlias();
          if ((tableAlias == null) && (str2 != null)) {
            // Example: name id in table o with source name ident and a null alias filter gives the
            // key "ID->O->IDENT"; with a filter the table part is left out.
            str1 = str1 + "->" + str2;
          }
          str1 = str1.toUpperCase();
        }
        if (localColumnNode.hasSourceName())
        {
          String str3 = localColumnNode.getSourceName();
          if (str3 != null)
          {
            str3 = str3.toUpperCase();
            if (str1 != null) {
              str1 = str1 + "->" + str3;
            } else {
              str1 = str3;
            }
          }
        }
        // The set keeps the first column per key, and the output keeps the order of resultColumns.
        if (!localHashSet.contains(str1))
        {
          localHashSet.add(str1);
          localArrayList.add(localColumnNode);
        }
      }
    }
    return localArrayList;
  }
  
  /**
   * Rewrites a select over a pivoted table so it reads from derived selects. It returns null when
   * the table has no pivot, the statement is null, or the statement is not a select.
   */
  @Override
  public SqlQueryStatement applyPivot(SqlQueryStatement statement, SqlTable table, String[] columnNames)
    throws Exception
  {
    if ((table.getPivot() == null) || (statement == null)) {
      return null;
    }
    if (!(statement instanceof SqlSelectStatement)) {
      return null;
    }
    SqlPIVOT localSqlPIVOT = table.getPivot();
    // A missing alias becomes an empty string, so the derived tables built below always get an
    // alias.
    String str2 = StringUtils.isNullOrEmpty(table.getAlias()) ? "" : table.getAlias();
    // A PIVOT value column has to be an aggregate formula; anything else is rejected before the
    // statement is touched.
    if ((localSqlPIVOT.getType() == PIVOTType.PIVOT) && 
      ((!(localSqlPIVOT.getValueColumn() instanceof SqlFormulaColumn)) || 
      (!SqlUtils.isAggregateFunction(localSqlPIVOT.getValueColumn().getColumnName()))))
      throw new Exception("Wrong pivot column specified.");
    SqlCollection localSqlCollection1 = new SqlCollection();
    int j;
    if (columnNames != null)
    {
      // The reference set is the UNPIVOT column list or, for PIVOT, the columns used inside the
      // aggregate. Each requested name not found there, and not the PIVOT pivot column, becomes an
      // extra column qualified by the table alias.
      SqlCollection localSqlCollection3 = localSqlPIVOT.getType() == PIVOTType.UNPIVOT ? toColumnCollection(localSqlPIVOT.getColumnList()) : collectAggregateColumns(localSqlPIVOT.getValueColumn(), null);
      
      for (String name : columnNames)
      {
        if ((localSqlPIVOT.getType() != PIVOTType.PIVOT) || 
          (!StringUtils.equalsText(name, localSqlPIVOT.getPivotColumn().getColumnName())))
        {
          j = 0;
          
          Iterator localObject2 = localSqlCollection3.iterator();
          while (localObject2.hasNext())
          {
            SqlColumn localObject1 = (SqlColumn)localObject2.next();
            if (StringUtils.equalsText(name, localObject1.getColumnName()))
            {
              j = 1;
              break;
            }
          }
          if (j == 0)
          {
            SqlTable localSqlTable0 = new SqlTable(str2);
            localSqlCollection1.add(new SqlGeneralColumn(localSqlTable0, name, name));
          }
        }
      }
    }
    // Non-null only for PIVOT, and holds the pivot's column list as plain columns.
    SqlCollection localSqlCollection2 = localSqlPIVOT.getType() == PIVOTType.PIVOT ? toColumnCollection(localSqlPIVOT.getColumnList()) : null;
    
    SqlCollection localSqlCollection4 = new SqlCollection();
    
    // Wildcards are dropped. For PIVOT, a column named in the pivot list or among the extra
    // columns is dropped. For UNPIVOT, the pivot and value columns are dropped.
    for (Object ic : statement.getColumns()) {
      if ((!((SqlColumn)ic instanceof SqlWildcardColumn)) && (!StringUtils.equalsText(((SqlColumn)ic).getColumnName(), "*")))
      {
        SqlColumn localIt2 = null;
        Iterator ip = null;
        boolean bool;
        if (localSqlCollection2 != null)
        {
          bool = false;
          Iterator i = localSqlCollection2.iterator();
          while (i.hasNext())
          {
            localIt2 = (SqlColumn)i.next();
            if (isSameColumnName((SqlColumn)ic, localIt2))
            {
              bool = true;
              break;
            }
          }
          ip = localSqlCollection1.iterator();
          while (ip.hasNext())
          {
            localIt2 = (SqlColumn)ip.next();
            if (isSameColumnName((SqlColumn)ic, localIt2))
            {
              bool = true;
              break;
            }
          }
          if (!bool) {
            localSqlCollection4.add((SqlColumn)ic);
          }
        } else if ((!isSameColumnName((SqlColumn)ic, localSqlPIVOT.getPivotColumn())) && 
          (!isSameColumnName((SqlColumn)ic, localSqlPIVOT.getValueColumn()))) {
          localSqlCollection4.add((SqlColumn)ic);
        }
      }
    }
    // Walking backwards and inserting at 0 puts the extra columns in front in their original
    // order.
    for (j = localSqlCollection1.size() - 1; j >= 0; j--) {
      localSqlCollection4.add(0, (SqlColumn)localSqlCollection1.get(j));
    }
    statement.setColumns(localSqlCollection4);
    
    // A copy of the table without the pivot becomes the source; for UNPIVOT the statement reads
    // from it directly.
    SqlTable localSqlTable1 = new SqlTable(table.getCatalog(), table.getSchema(), table.getName(), str2, table.getJoin(), table.getNestedJoin(), table.getQuery(), table.getTableValueFunction(), table.getCrossApply(), null);
    if (localSqlPIVOT.getType() == PIVOTType.PIVOT)
    {
      // inner query: group the source rows by the kept columns and the pivot column
      localSqlCollection1 = new SqlCollection();
      SqlCollection localSqlCollection5 = new SqlCollection();
      // All kept columns except the last go into the inner select. The group-by list is filled
      // from the end, so kept [A, B, F] gives SELECT A, B, pivot, value GROUP BY B, A, pivot.
      for (j = localSqlCollection4.size() - 2; j >= 0; j--)
      {
        SqlColumn localSqlColumn = (SqlColumn)localSqlCollection4.get(j);
        localSqlCollection1.add(0, localSqlColumn);
        localSqlCollection5.add(localSqlColumn);
      }
      localSqlCollection5.add(localSqlPIVOT.getPivotColumn());
      
      localSqlCollection1.add(localSqlPIVOT.getPivotColumn());
      localSqlCollection1.add(localSqlPIVOT.getValueColumn());
      
      SqlSelectStatement localObject2 = new SqlSelectStatement(statement.getDialectProcessor());
      
      localObject2.setColumns(localSqlCollection1);
      localObject2.setTable(localSqlTable1);
      
      localObject2.setGroupByClause(localSqlCollection5, false);
      
      SqlTable localObject3 = new SqlTable(localObject2, str2);
      
      // outer query: aggregate the pivot values per group
      SqlCollection localObject4 = new SqlCollection();
      SqlCollection localSqlCollection6 = new SqlCollection();
      
      // The outer select repeats clones of the same columns and groups by them, so each group is
      // one output row.
      for (int k = 0; k < localSqlCollection4.size() - 1; k++)
      {
        SqlColumn localSqlColumn = (SqlColumn)((SqlColumn)localSqlCollection4.get(k)).clone();
        localObject4.add(localSqlColumn);
        localSqlCollection6.add(localSqlColumn);
      }
      String str3 = "_@@@PIVOT_AGGREGATION@@@_";
      
      // A COUNT value column selects the count marker name; any other aggregate uses the general
      // one.
      String localObject5 = StringUtils.equalsText(localSqlPIVOT.getValueColumn().getColumnName(), FunctionNames.COUNT) ? "_@@@PIVOT_COUNT_AGGREGATION@@@_" : "_@@@PIVOT_AGGREGATION@@@_";
      
      SqlCollection localSqlCollection7 = new SqlCollection();
      
      String str4 = localSqlPIVOT.getValueColumn().getAlias();
      
      localSqlCollection7.add(localSqlPIVOT.getPivotColumn());
      localSqlCollection7.add(new SqlGeneralColumn(str4));
      
      // Pairs the pivot column with a column named by the value column's alias, and the
      // aggregation column is built over that pair.
      SqlFormulaColumn localSqlFormulaColumn = new SqlFormulaColumn(PivotFunctions.KEY_VALUE, localSqlCollection7);
      
      localSqlCollection7 = new SqlCollection();
      localSqlCollection7.add(localSqlFormulaColumn);
      
      localObject4.add(new SqlFormulaColumn(str3, localObject5, localSqlCollection7));
      
      SqlSelectStatement localSqlSelectStatement = new SqlSelectStatement(statement.getDialectProcessor());
      
      localSqlSelectStatement.setColumns(localObject4);
      localSqlSelectStatement.setTable(localObject3);
      
      localSqlSelectStatement.setGroupByClause(localSqlCollection6, false);
      
      DerivedSelect localDerivedSelect = new DerivedSelect(localSqlSelectStatement, false, DerivedSelect.ExecutionMode.Immediate);
      
      // The derived outer select runs immediately and becomes the table the rewritten statement
      // reads from, under the original alias.
      localSqlTable1 = new SqlTable(localDerivedSelect, str2);
      
      ((SqlFormulaColumn)localSqlCollection4.get(localSqlCollection4.size() - 1)).getParameters().set(0, new SqlGeneralColumn(localObject5));
    }
    // The last kept column must be a formula column, since its first parameter was just replaced
    // by a column named with the chosen marker.
    statement.setTable(localSqlTable1);
    
    return new DerivedSelect((SqlSelectStatement)statement, false, DerivedSelect.ExecutionMode.Immediate);
  }
  
  /**
   * Keeps only the expressions that are columns, in their original order; other expressions are
   * dropped.
   */
  private SqlCollection<SqlColumn> toColumnCollection(SqlExpression[] paramArrayOfSqlExpression)
  {
    SqlCollection localSqlCollection = new SqlCollection();
    for (SqlExpression localSqlExpression : paramArrayOfSqlExpression) {
      if ((localSqlExpression instanceof SqlColumn)) {
        localSqlCollection.add((SqlColumn)localSqlExpression);
      }
    }
    return localSqlCollection;
  }
  
  /**
   * Gathers the general columns used inside an aggregate and recurses into nested formulas, each
   * of which must also be an aggregate. Example: SUM(Price) gives [Price], and a nested
   * non-aggregate formula raises an error.
   */
  private SqlCollection<SqlColumn> collectAggregateColumns(SqlColumn paramSqlColumn, SqlCollection<SqlColumn> paramSqlCollection)
    throws Exception
  {
    String str = paramSqlColumn.getColumnName();
    if ((!(paramSqlColumn instanceof SqlFormulaColumn)) || (!SqlUtils.isAggregateFunction(str))) {
      throw new Exception("Incorrect column " + str + ". Aggregate function expected.");
    }
    if (paramSqlCollection == null) {
      paramSqlCollection = new SqlCollection();
    }
    Iterator iterator = ((SqlFormulaColumn)paramSqlColumn).getParameters().iterator();
    while (iterator.hasNext())
    {
      SqlExpression localSqlExpression = (SqlExpression)iterator.next();
      if ((localSqlExpression instanceof SqlGeneralColumn)) {
        paramSqlCollection.add((SqlGeneralColumn)localSqlExpression);
      } else if ((localSqlExpression instanceof SqlFormulaColumn)) {
        paramSqlCollection = collectAggregateColumns((SqlFormulaColumn)localSqlExpression, paramSqlCollection);
      }
    }
    return paramSqlCollection;
  }
  
  /**
   * Compares only column names, with StringUtils.equalsText; tables and aliases are ignored.
   */
  private boolean isSameColumnName(SqlColumn paramSqlColumn1, SqlColumn paramSqlColumn2)
  {
    return StringUtils.equalsText(paramSqlColumn1.getColumnName(), paramSqlColumn2.getColumnName());
  }
  
  /**
   * Read during wildcard expansion, so it takes effect only for resolutions that run after it is
   * set.
   */
  @Override
  public void setExcludedColumns(SqlCollection<SqlColumn> columns)
  {
    this.excludedColumns = columns;
  }
  
  @Override
  public void setExtraNodes(List<ExtraNode> nodes)
  {
    this.extraNodes = nodes;
  }
  
  /**
   * Statements are keyed by Hashtable lookup, and a second put for the same statement replaces the
   * earlier ParamSource.
   */
  @Override
  public void putStatementInfo(SqlQueryStatement statement, ParamSource params)
  {
    this.statementInfos.put(statement, params);
  }
  
  @Override
  public ParamSource getStatementInfo(SqlQueryStatement statement)
  {
    return this.statementInfos.get(statement);
  }
  
  /**
   * Orders query nodes by ascending position, e.g. positions 5 and 2 compare as 3, so the node at
   * 2 sorts first.
   */
  public class PositionComparator implements Comparator {
    public PositionComparator()
    {
    }
    
    public int compareByPosition(QueryNode localQueryNode1, QueryNode localQueryNode2)
    {
      return localQueryNode1.getPosition() - localQueryNode2.getPosition();
    }
    
    @Override
    public int compare(Object localObject1, Object localObject2)
    {
      return compareByPosition((QueryNode)localObject1,
      
        (QueryNode)localObject2);
    }
  }
}
