/*
 * Defines a rewrite rule: matches selects nodes by their value and parent, and rewrite returns the
 * replacement node.
 */
package GarviTia;

import cdata.sql.SqlExpression;

/**
 * A rule RewriteUtil.rewrite applies to the nodes of an expression tree: a node the rule matches
 * is replaced by what rewrite returns (the node itself when unchanged).
 */
interface ExpressionRule {

  boolean matches(SqlExpression value, SqlExpression parent);

  SqlExpression rewrite(SqlExpression value, SqlExpression parent);
}
