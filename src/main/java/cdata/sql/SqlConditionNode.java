package cdata.sql;

/** Base of every predicate node. */
public abstract class SqlConditionNode extends SqlExpression {
}
