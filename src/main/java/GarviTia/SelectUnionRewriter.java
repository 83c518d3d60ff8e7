/*
 * Rewrites SELECT statements whose first join is FULL into a UNION of the same query with that
 * join made LEFT and made RIGHT. The union becomes a derived table aliased q0, q1 and so on, and
 * the outer select reads all of its columns. Union statements are handled by rewriting each side
 * recursively. A select without a table is left untouched.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.UnionType;

import java.util.List;

final class SelectUnionRewriter extends SqlRewriter {

  /**
   * The counter belongs to this rewriter instance and gives each rewritten select its own alias.
   */
  private int aliasCounter = 0;

  public SelectUnionRewriter(SqlRewriter parent, List<Exception> exceptions) {
    super(parent, exceptions);
  }

  public void rewrite(SqlStatement stmt, IDataMetadata info) throws Exception {
    if(stmt instanceof SqlSelectUnionStatement) {
      SqlSelectUnionStatement union = (SqlSelectUnionStatement)stmt;
      rewrite(union.getLeft(), info);
      rewrite(union.getRight(), info);
      return;
    }

    SqlSelectStatement select = (SqlSelectStatement)stmt;
    if(select.getTable() == null) return;
    StatementVisitor visitor = new StatementVisitor(this, next, info);
    select.accept(visitor);

    // Only the first join's type decides; later joins keep their own type.
    if(select.getTable().hasJoin() && select.getTable().getJoin().getJoinType() == JoinType.FULL) {
      SqlCollection<SqlJoin> joins = select.getJoins();
      // Create a right join and a left join, and then union them
      SqlTable leftTable = applyJoins(select.getTable(), joins, JoinType.LEFT);
      SqlTable rightTable = applyJoins(select.getTable(), joins, JoinType.RIGHT);

      // UNION rather than UNION ALL, so a row that both the left and the right join produce
      // appears once.
      SqlSelectUnionStatement union = new SqlSelectUnionStatement(copySelectWithTable(leftTable, select), stmt.getDialectProcessor());
      union.setUnionType(UnionType.UNION);
      union.setRight(copySelectWithTable(rightTable, select));

      // The first rewrite by this instance is aliased q0, the next q1.
      SqlTable unionAlias = new SqlTable(union, "q" + (aliasCounter++));

      // The outer column list becomes the single wildcard over the union alias, that is q0.*.
      SqlWildcardColumn wildcard = new SqlWildcardColumn(new SqlTable(unionAlias.getAlias()));
      SqlCollection cols = new SqlCollection<>();
      cols.add(wildcard);

      // Each union branch already carries the columns, filter, grouping, ordering and limit, so
      // they are cleared on the outer select to avoid applying them twice.
      select.setColumns(cols);
      select.setTable(unionAlias);
      select.setHavingClause(null);
      select.setGroupByClause(new SqlCollection<>(), false);
      select.setCriteria(null);
      select.setOrderBy(new SqlCollection<>());
      select.setLimitExpr(null);
      select.setOffsetExpr(null);
    }
  }

  /**
   * Starts from a new SqlTable built from the base table's fields and chains each join onto it in
   * order.
   */
  private SqlTable applyJoins(SqlTable table, SqlCollection<SqlJoin> joins, JoinType type) {
    SqlTable table2 = new SqlTable(table.getParts(), table.getName(), table.getAlias(), null, table.getNestedJoin(),
                         table.getQuery(), table.getTableValueFunction(),
                         table.getCrossApply(), table.getPivot());
    boolean first = true;
    for(SqlJoin join : joins) {
      // Only the first join takes the requested type. For example, A FULL JOIN B INNER JOIN C
      // becomes A LEFT JOIN B INNER JOIN C on one side and A RIGHT JOIN B INNER JOIN C on the
      // other.
      table2 = ExpressionRewriter.applyJoin(table2, RewriteUtil.withJoin(join.getTable(), null), first ? type : join.getJoinType(), join.hasOuter(), join.isEach(), join.getCondition());
      first = false;
    }
    return table2;
  }

  /**
   * Builds a branch select on the given table that reuses the original's columns, grouping,
   * having, criteria, ordering, limit and offset.
   */
  private SqlSelectStatement copySelectWithTable(SqlTable table, SqlSelectStatement select) {
    SqlSelectStatement select2 = new SqlSelectStatement(null);
    select2.setColumns(select.getColumns());
    select2.setTable(table);
    select2.setHavingClause(select.getHavingClause());
    select2.setGroupByClause(select.getGroupBy(), select.getEachGroupBy());
    select2.setCriteria(select.getCriteria());
    select2.setLimitExpr(select.getLimitExpr());
    select2.setOffsetExpr(select.getOffsetExpr());
    select2.setOrderBy(select.getOrderBy());
    return select2;
  }

}
