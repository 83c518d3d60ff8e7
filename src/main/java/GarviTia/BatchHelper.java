/*
 * Checks whether a parsed statement can be bound to a batch, and converts the values a batch
 * stages. validate accepts any INSERT or UPSERT (SqlXsertStatement). Any other statement passes
 * only when isKeyed finds its WHERE tree made of equalities joined by AND.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlXsertStatement;

/**
 * Rules of the rows a batch stages in memory tables.
 */
public class BatchHelper {
  /**
   * A bound batch statement stages its criteria as key columns, so its WHERE may only join
   * equalities with AND; INSERT and UPSERT have none.
   */
  public static void validate(SqlParser parser, ConnectionContext2 context) throws Exception {
    SqlStatement statement = parser.getStatement();
    // With no WHERE, getCriteria gives null and isKeyed returns true, so that statement also
    // passes.
    if (!(statement instanceof SqlXsertStatement) && !isKeyed(statement.getCriteria())) {
      throw new Exception(ExceptionFactory.format("The query cannot be executed: {0} is not supported.", parser.getOriginal()));
    }
  }

  /**
   * Walks the WHERE tree. "a = 1 AND b = 2" gives true, while "a = 1 OR b = 2" and "a > 1" give
   * false, because every SqlCriteria leaf must be EQUAL and every SqlCondition must be And.
   */
  private static boolean isKeyed(SqlExpression node) {
    if (node instanceof SqlCriteria) {
      return ((SqlCriteria) node).getOperator() == ComparisonType.EQUAL;
    }
    if (node instanceof SqlCondition) {
      SqlCondition condition = (SqlCondition) node;
      return condition.getLogicOp() == SqlLogicalOperator.And && isKeyed(condition.getLeft()) && isKeyed(condition.getRight());
    }
    // A null node or any other expression type counts as keyed.
    return true;
  }

  /**
   * A value an entry names, staged: its null is an explicit NULL whatever the operation's mode, as
   * a staged row writes the columns its entry names and only those (see NullValues).
   */
  public static Object convertValue(Object value, int mode) {
    return NullValues.toValue(value, 1);
  }
}
