/*
 * Fixed set of comparison operators, from equality and ranges to pattern, set and null tests.
 */
package cdata.sql;

/** Operator of a SqlCriteria or SqlConditionInSelect. TRUE and FALSE are constant predicates. */
public enum ComparisonType {
    EQUAL, NOT_EQUAL, BIGGER, BIGGER_EQUAL, SMALLER, SMALLER_EQUAL, LIKE, NOT_LIKE, IN, NOT_IN,
    IS_NULL, IS_NOT_NULL, BETWEEN, TRUE, FALSE, CUSTOM
}
