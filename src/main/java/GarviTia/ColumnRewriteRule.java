/*
 * Pairs a match test with the rewrite applied to the columns that pass it.
 */
package GarviTia;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;

/**
 * A rule that replaces the columns it matches by another expression.
 */
interface ColumnRewriteRule {

  SqlExpression rewrite(SqlColumn column) throws Exception;

  boolean isMatch(SqlColumn column);
}
