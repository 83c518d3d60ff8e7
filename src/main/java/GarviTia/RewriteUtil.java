/*
 * Walks expression trees and join chains, rebuilding only the nodes on the path to a change.
 * rewrite asks the rule at each node top-down and recurses through part into the operands of the
 * kinds it knows. replaceJoin follows table-to-join links and rebuilds the tables above the
 * replaced join through withJoin. Both compare nodes by identity, so a new object from the rule
 * rebuilds every ancestor even if equal.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlTable;

/**
 * Tree helpers for the rewriters. Nodes are immutable: a changed node is rebuilt with its parents,
 * and an unchanged tree comes back as the same instance, so callers test for changes with !=.
 */
final class RewriteUtil {

  private RewriteUtil() {
  }

  /**
   * Applies the rule to expr and, where it does not match, to the operands of conditions,
   * functions, operations and lists below it. parent is the node holding expr (null at the top).
   * A null expression gives null.
   */
  static Object rewrite(SqlExpression expr, SqlExpression parent, ExpressionRule rule) {
    if (expr == null)
      return null;
    // A matched node goes to the rule whole and its operands are not visited afterwards, so the
    // rule handles any nesting beneath it.
    if (rule.matches(expr, parent))
      return rule.rewrite(expr, parent);
    if (expr instanceof SqlCondition) {
      SqlCondition c = (SqlCondition) expr;
      SqlExpression left = part(c.getLeft(), c, rule), right = part(c.getRight(), c, rule);
      if (left != c.getLeft() || right != c.getRight())
        return new SqlCondition(left, c.getLogicOp(), right);
    } else if (expr instanceof SqlConditionNot) {
      SqlExpression inner = ((SqlConditionNot) expr).getCondition(), changed = part(inner, expr, rule);
      if (changed != inner)
        return new SqlConditionNot(changed);
    } else if (expr instanceof SqlCriteria) {
      SqlCriteria c = (SqlCriteria) expr;
      SqlExpression left = part(c.getLeft(), c, rule), right = part(c.getRight(), c, rule);
      // The escape operand is visited too, so a LIKE escape expression can be rewritten.
      SqlExpression escape = part(c.getEscape(), c, rule);
      if (left != c.getLeft() || right != c.getRight() || escape != c.getEscape())
        return new SqlCriteria(left, c.getOperator(), c.getCustomOp(), right, escape);
    } else if (expr instanceof SqlConditionInSelect) {
      SqlConditionInSelect c = (SqlConditionInSelect) expr;
      // Only the left operand is visited; the subquery on the right is reused as is.
      SqlExpression left = part(c.getLeft(), c, rule);
      if (left != c.getLeft())
        return new SqlConditionInSelect(left, c.getRightQuery(), c.isAll(), c.getOperator());
    } else if (expr instanceof SqlFormulaColumn) {
      SqlFormulaColumn f = (SqlFormulaColumn) expr;
      SqlCollection<SqlExpression> params = new SqlCollection<SqlExpression>();
      boolean changed = false;
      for (SqlExpression p : f.getParameters()) {
        params.add(part(p, f, rule));
        // One changed parameter is enough to rebuild the call, keeping its name, alias and OVER
        // clause.
        changed |= params.get(params.size() - 1) != p;
      }
      if (changed)
        return new SqlFormulaColumn(f.getColumnName(), f.getAlias(), params, f.hasAlias(), f.getOverClause());
    } else if (expr instanceof SqlOperationExpression) {
      SqlOperationExpression o = (SqlOperationExpression) expr;
      SqlExpression left = part(o.getLeft(), o, rule), right = part(o.getRight(), o, rule);
      if (left != o.getLeft() || right != o.getRight())
        return new SqlOperationExpression(o.getOperator(), left, right);
    } else if (expr instanceof SqlOperationColumn) {
      SqlOperationColumn o = (SqlOperationColumn) expr;
      SqlExpression operation = part(o.getExpr(), o, rule);
      if (operation != o.getExpr())
        return o.hasAlias() ? new SqlOperationColumn(o.getAlias(), (SqlOperationExpression) operation)
            : new SqlOperationColumn((SqlOperationExpression) operation);
    } else if (expr instanceof SqlExpressionList) {
      // Cloned so the original list keeps its items while slots here are overwritten.
      SqlExpression[] items = ((SqlExpressionList) expr).getExprList().clone();
      boolean changed = false;
      for (int i = 0; i < items.length; i++) {
        SqlExpression item = items[i];
        items[i] = part(item, expr, rule);
        changed |= items[i] != item;
      }
      if (changed)
        return new SqlExpressionList(items);
    }
    // Kinds not listed, and nodes none of whose operands changed, come back as the same instance.
    return expr;
  }

  private static SqlExpression part(SqlExpression expr, SqlExpression parent, ExpressionRule rule) {
    // Casts the rule's Object result, so an operand rewritten to a non-expression throws
    // ClassCastException.
    return (SqlExpression) rewrite(expr, parent, rule);
  }

  /**
   * The table with the join old, found along its join chain, replaced by replacement; the links
   * before it are copied. The table itself when old is not in the chain.
   */
  static SqlTable replaceJoin(SqlTable table, SqlJoin old, SqlJoin replacement) {
    SqlJoin join = table.getJoin();
    if (join == null)
      return table;
    if (join == old)
      return withJoin(table, replacement);
    // Example: for A join B join C with old being B's join to C, the recursion returns a new B
    // holding the replacement, then A is rebuilt with a copy of its join pointing at that new B.
    SqlTable next = replaceJoin(join.getTable(), old, replacement);
    // Same instance means old was not found further down, so nothing is copied.
    if (next == join.getTable())
      return table;
    return withJoin(table, new SqlJoin(join.getJoinType(), next, join.getCondition(), join.isEach(), join.hasOuter()));
  }

  /** A copy of the table with another join. */
  static SqlTable withJoin(SqlTable t, SqlJoin join) {
    return new SqlTable(t.getCatalog(), t.getSchema(), t.getName(), t.getAlias(), join, t.getNestedJoin(), t.getQuery(),
        t.getTableValueFunction(), t.getCrossApply(), t.getPivot());
  }
}
