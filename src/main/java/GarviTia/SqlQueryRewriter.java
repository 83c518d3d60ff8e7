/*
 * rewrite hands the strategy given at construction to rewriteQuery, which each subclass
 * implements. The protected helpers build the replacement query. wrapSelect nests a SELECT as a
 * derived table, createAlias names such tables, and collectSelectItems builds the select list of
 * the query beneath. The alias counter is static, so names stay distinct across every rewriter in
 * the process.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/**
 * A rewrite that answers a query the engine decomposes with another query, run whole: the
 * subclass gives the new query, or null when it does not apply.
 */
abstract class SqlQueryRewriter {
  private static int aliasCount;
  private final QueryRewriter2 strategy;

  protected SqlQueryRewriter(QueryRewriter2 strategy) {
    this.strategy = strategy;
  }

  SqlQueryStatement rewrite(ExecStatement statement) throws Exception {
    return rewriteQuery(strategy, statement);
  }

  protected abstract SqlQueryStatement rewriteQuery(QueryRewriter2 strategy, ExecStatement statement) throws Exception;

  /**
   * SELECT a.c1, a.c2 ... FROM (inner) AS a: the wrapper reads each output column of inner.
   * parameters: the wrapper's parameter list; null takes the inner's.
   */
  protected SqlSelectStatement wrapSelect(SqlSelectStatement inner, String alias, SqlCollection<SqlExpression> parameters) {
    SqlSelectStatement wrapper = new SqlSelectStatement(inner.getDialectProcessor());
    SqlTable table = new SqlTable(inner, alias);
    SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
    for (String name : ColumnNormalizer.outputNames(inner.getColumns()))
      columns.add(name == null ? new SqlWildcardColumn(new SqlTable(alias)) : new SqlGeneralColumn(new SqlTable(alias), name));
    wrapper.setColumns(columns);
    wrapper.setTable(table);
    wrapper.setParameterList(parameters != null ? parameters : inner.getParameterList());
    return wrapper;
  }

  /** A name for a derived table the engine makes, unlike any the query uses. */
  protected String createAlias(String name) {
    synchronized (SqlQueryRewriter.class) {
      // The lock guards the static counter shared by all instances. Pre-increment makes the first
      // alias end in 1: name "t" gives the prefix, then t1, and the next call from any rewriter
      // gives t2.
      return "mq1234567890" + name + ++aliasCount;
    }
  }

  /**
   * Adds to items what the query under the rewrite selects for the select item column: the item
   * itself, unless selectList (the items left to the engine, which read no table) holds it.
   * distinct: an item already there is not added again.
   */
  protected void collectSelectItems(SqlColumn column, List<Object> selectList, SqlCollection items, QueryRewriter2 strategy,
      boolean distinct) {
    for (Object item : selectList)
      if (item == column)
        return;
    if (!distinct || !items.contains(column))
      items.add(column);
  }
}
