/*
 * A single predicate that compares two column references for equivalence.
 */
package GarviTia;

import cdata.sql.SqlColumn;

/** Decides whether two column references denote the same column. */
interface ColumnMatcher {
    boolean matches(SqlColumn leftColumn, SqlColumn rightColumn);
}
