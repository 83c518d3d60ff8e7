/*
 * Enumeration whose single constant keys the unsupported operations in IQueryEvaluationResult.
 */
package cdata.sql;

/**
 * The part of a query up to which it is pushed to its source.
 */
public enum OperationRank {
    NoTableSelectListItem
}
