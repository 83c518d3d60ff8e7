/*
 * Decides whether a select whose every item reads no table can have the rest of it pushed to the
 * source, and runs the rewrite that answers such a query whole. applyEvaluation must run first: it
 * probes the source with the query's FROM, WHERE and other clauses under a * select list, and only
 * a Complete verdict records the rank and the items. getPushedRank and getSelectList read that
 * recorded state. execute later hands the statement to EmptySelectListRewriter, which is given
 * this object.
 */
package GarviTia;

import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Decides what of a query the engine decomposes is still pushed to the source, from the verdict
 * of the capability evaluation, and runs the rewrites that answer such a query whole. A select
 * list whose items read no table (constants, operations and functions of them) is left to the
 * engine when the source runs the rest of the query (OperationRank.NoTableSelectListItem):
 * EmptySelectListRewriter then pushes the rest as a derived table and evaluates the list over it.
 */
public class QueryRewriter2 {
  private final SqlQueryStatement query;
  private final MetadataProvider connection;
  private final Hashtable<OperationRank, List<Object>> selectLists = new Hashtable<OperationRank, List<Object>>();
  private OperationRank pushedRank;

  /** pageConfig: how the engine reads its sources; the rewrites read none of it. */
  public QueryRewriter2(SqlStatement query, MetadataProvider connection, PageConfig pageConfig) {
    this.query = (SqlQueryStatement) query;
    this.connection = connection;
  }

  /**
   * Takes the evaluation's verdict; none: the source runs nothing of the query (None), so nothing
   * of it is pushed whole.
   */
  public void applyEvaluation(IQueryEvaluationResult evaluation, boolean none) throws Exception {
    if (none || !(query instanceof SqlSelectStatement) || SqlUtilities.isNoTable(query.getTableName()))
      return;
    List<Object> items = new ArrayList<Object>();
    for (SqlColumn c : query.getColumns())
      if (readsNoTable(c))
        items.add(c);
    // Every item must read no table: SELECT 1, 'a' FROM t qualifies, SELECT 1, x FROM t does not,
    // and an empty select list never does.
    if (items.isEmpty() || items.size() < query.getColumns().size())
      return;
    // The probe is a clone whose select list is only *, so the source is asked about the rest of
    // the query alone.
    SqlSelectStatement rest = (SqlSelectStatement) query.clone();
    SqlCollection<SqlColumn> all = new SqlCollection<SqlColumn>();
    all.add(new SqlWildcardColumn());
    rest.setColumns(all);
    // Only Complete counts; any other verdict leaves pushedRank null and the map empty, so the
    // engine evaluates the whole query.
    if (connection.getQueryEvaluation().canExecute(new SQLQuery(new SqlParser(rest), 1)).getResultInfo() == ResultInfo.Complete) {
      selectLists.put(OperationRank.NoTableSelectListItem, items);
      pushedRank = OperationRank.NoTableSelectListItem;
    }
  }

  /** An item computed without a row of any table: no column, no aggregate. */
  private static boolean readsNoTable(SqlColumn item) {
    // An item that isConstantColumn rejects reads a table; an accepted one is still refused if any
    // node in it is an aggregate, such as COUNT(1), since that needs the rows.
    if (!SqlUtilities.isConstantColumn(item))
      return false;
    for (SqlExpression n : SelectNormalizer.nodes(item))
      if (n instanceof SqlFormulaColumn && SqlUtils.isAggregateFunction(((SqlColumn) n).getColumnName()))
        return false;
    return true;
  }

  /** The rank up to which the source runs the query; null when the engine evaluates all of it. */
  public OperationRank getPushedRank() {
    return pushedRank;
  }

  /** The items of the select list left to the engine at that rank; null for none. */
  public List<Object> getSelectList(OperationRank rank) {
    return selectLists.get(rank);
  }

  /**
   * The result of the first rewrite that answers the query whole, run by the model as a derived
   * select; null when none does, and the query is decomposed.
   */
  public IResultSet execute(ExecStatement statement, int maxRecords, ExecModelContract model, MetadataProvider connection) throws Exception {
    // Null from the rewriter means it does not apply, and the caller decomposes the query instead.
    SqlQueryStatement rewritten = new EmptySelectListRewriter(this).rewrite(statement);
    if (rewritten == null)
      return null;
    // The rewritten parse replaces the statement's own query, and the model runs it capped at
    // maxRecords.
    return model.executeStatement(model.wrapStatement(statement, new SqlParser(rewritten), null, null), maxRecords, true);
  }

  public SqlQueryStatement getQuery() {
    return query;
  }

  public ProviderConfig getContext() {
    return connection;
  }
}
