/*
 * Three fixed levels that say how far a source can run a query.
 */
package cdata.sql;

/**
 * How much of a query its source can run: all of it, part of it, or none.
 */
public enum ResultInfo {
    Complete,
    Partial,
    None
}
