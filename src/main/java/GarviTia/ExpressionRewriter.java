/*
 * Appends a join to the end of a table's join chain without changing any table along it. join and
 * applyJoin only forward to joinTables with the same arguments.
 */
package GarviTia;

import cdata.sql.JoinType;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlJoin;
import cdata.sql.SqlTable;

/**
 * Builds join chains for the join rewriters. The three names are one operation.
 */
final class ExpressionRewriter {

  private ExpressionRewriter() {
  }

  /**
   * A copy of left whose join chain ends in "type JOIN right ON condition". right is linked as
   * given, with its own joins; left and the links of its chain are copied, never changed.
   */
  static SqlTable joinTables(SqlTable left, SqlTable right, JoinType type, boolean outer, boolean each,
      SqlConditionNode condition) {
    // Recurses down the chain. Each existing link is rebuilt with its own type, condition and
    // flags around the rewritten joined table, and the new join is attached where no join exists.
    // So A JOIN B plus right gives A JOIN (B type JOIN right).
    SqlJoin join = left.getJoin();
    if (join == null)
      join = new SqlJoin(type, right, condition, each, outer);
    else
      join = new SqlJoin(join.getJoinType(), joinTables(join.getTable(), right, type, outer, each, condition),
          join.getCondition(), join.isEach(), join.hasOuter());
    return RewriteUtil.withJoin(left, join);
  }

  static SqlTable join(SqlTable left, SqlTable right, JoinType type, boolean outer, boolean each,
      SqlConditionNode condition) {
    return joinTables(left, right, type, outer, each, condition);
  }

  static SqlTable applyJoin(SqlTable left, SqlTable right, JoinType type, boolean outer, boolean each,
      SqlConditionNode condition) {
    return joinTables(left, right, type, outer, each, condition);
  }
}
