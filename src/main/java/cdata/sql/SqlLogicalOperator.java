/*
 * The operator that joins the two sides of a compound condition.
 */
package cdata.sql;

/** AND or OR of a SqlCondition. */
public enum SqlLogicalOperator {
    And, Or
}
