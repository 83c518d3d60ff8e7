/*
 * Walks an OR tree left to right, checking that every leaf is column = value on one column and
 * gathering the values. When that holds for two or more values, the whole tree becomes one IN
 * criteria; otherwise the inherited modifyCondition handles it.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces an OR chain of equalities between one column and values, "a = 1 OR a = 2 OR a = ?", by
 * "a IN (1, 2, ?)", the values in their written order. A chain that mixes in anything else is
 * searched for such chains below it.
 */
final class InClauseRewriter extends SqlModifier {

  @Override
  public SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
    List<SqlExpression> values = new ArrayList<SqlExpression>();
    SqlExpression column = collect(condition, null, values);
    // A lone equality gives one value and is left as it is. a = 1 OR a = 2 becomes a IN (1, 2),
    // while a = 1 OR b = 2 returns null at b.
    if (column != null && values.size() > 1)
      return new SqlCriteria(column, ComparisonType.IN, new SqlExpressionList(values.toArray(new SqlExpression[0])));
    return super.modifyCondition(condition);
  }

  /**
   * The column that every equality of the OR chain compares with a value, collecting the values;
   * null when some part of the chain is not such an equality on that column.
   */
  private static SqlExpression collect(SqlExpression node, SqlExpression column, List<SqlExpression> values) {
    if (node instanceof SqlCondition && ((SqlCondition) node).getLogicOp() == SqlLogicalOperator.Or) {
      column = collect(((SqlCondition) node).getLeft(), column, values);
      // The left side is collected first, so values keep their written order. A null result stops
      // the walk, and the caller then ignores the partial values.
      return column == null ? null : collect(((SqlCondition) node).getRight(), column, values);
    }
    if (!(node instanceof SqlCriteria))
      return null;
    SqlCriteria criteria = (SqlCriteria) node;
    SqlExpression left = criteria.getLeft();
    if (criteria.getOperator() != ComparisonType.EQUAL || !(left instanceof SqlGeneralColumn)
        || !(criteria.getRight() instanceof SqlValueExpression))
      return null;
    // Column and table names are compared ignoring case. The returned column is the last leaf's,
    // so the IN takes that leaf's spelling.
    if (column != null && !(StringUtils2.equalsIgnoreCase(((SqlGeneralColumn) column).getColumnName(),
        ((SqlGeneralColumn) left).getColumnName())
        && StringUtils2.equalsIgnoreCase(((SqlGeneralColumn) column).getTableName(), ((SqlGeneralColumn) left).getTableName())))
      return null;
    values.add(criteria.getRight());
    return left;
  }
}
