/*
 * Walks the parts of a parsed statement it is handed and passes every nested query it finds to the
 * same rewriter, with the stored metadata. Reusing that one rewriter gives nested queries the same
 * treatment as the outer query. The visitor keeps no state beyond the rewriter and the metadata.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

/**
 * Applies a rewriter to the queries nested in the statement it visits: derived tables (also inside
 * nested joins and join chains), EXISTS and IN subqueries, scalar subquery columns and WITH
 * queries. The visited statement itself is left to the rewriter that accepts the visitor.
 */
final class StatementVisitor implements ISqlQueryVisitor {

  private final SqlRewriter rewriter;
  private final IDataMetadata metadata;

  /**
   * owner is the caller's warnings list or parent rewriter; a nested rewrite reports through the
   * rewriter itself, so it is not kept.
   */
  StatementVisitor(SqlRewriter rewriter, Object owner, IDataMetadata metadata) {
    this.rewriter = rewriter;
    this.metadata = metadata;
  }

  /**
   * The statement itself needs no action here.
   */
  @Override
  public void visit(SqlStatement statement) {
  }

  @Override
  public void visit(SqlTable table) throws Exception {
    // The three checks are independent, so a derived table that is also joined to another is
    // rewritten and its join is followed as well.
    if (table.isNestedQueryTable())
      rewriter.rewrite(table.getQuery(), metadata);
    // Visiting the nested join's first table follows that table's own join chain through the check
    // below, so every table inside the parentheses is reached.
    if (table.isNestedJoinTable())
      visit(table.getNestedJoin());
    // The chain is followed by recursion, so a join of n tables goes n calls deep.
    if (table.hasJoin())
      visit(table.getJoin().getTable());
  }

  @Override
  public void visit(SqlColumn column) throws Exception {
    // Only a column whose whole expression is a subquery is rewritten; a subquery inside a larger
    // expression is not reached here.
    if (column.getExpr() instanceof SqlSubQueryExpression)
      rewriter.rewrite(((SqlSubQueryExpression) column.getExpr()).getQuery(), metadata);
  }

  @Override
  public void visit(SqlConditionNode condition) throws Exception {
    // EXISTS rewrites its subquery and IN (SELECT ...) its right-hand query; every other condition
    // is left alone.
    if (condition instanceof SqlConditionExists)
      rewriter.rewrite(((SqlConditionExists) condition).getSubQuery(), metadata);
    else if (condition instanceof SqlConditionInSelect)
      rewriter.rewrite(((SqlConditionInSelect) condition).getRightQuery(), metadata);
  }

  @Override
  public void visit(SqlCommonTableExpression cte) throws Exception {
    rewriter.rewrite(cte.getQuery(), metadata);
  }
}
