/*
 * The join kinds a SqlJoin can carry.
 */
package cdata.sql;

/** Kind of a SqlJoin. */
public enum JoinType {
    NONE, INNER, LEFT, RIGHT, FULL, CROSS, NATURAL, COMMA, LEFT_SEMI
}
