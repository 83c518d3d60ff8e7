/*
 * Visitor with one overload per node kind a walk reaches: statements, tables, columns, conditions
 * and common table expressions.
 */
package cdata.sql;

/** Visitor passed to SqlStatement.accept and SqlTable.accept. */
public interface ISqlQueryVisitor {
    void visit(SqlStatement statement) throws Exception;

    void visit(SqlTable table) throws Exception;

    void visit(SqlColumn column) throws Exception;

    void visit(SqlConditionNode condition) throws Exception;

    void visit(SqlCommonTableExpression cte) throws Exception;
}
