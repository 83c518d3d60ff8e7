/*
 * Tags which shape of table reference an ITableMatch receives.
 */
package cdata.sql;

/** Kind of table part handed to an ITableMatch. */
public enum TablePartType {
    SimpleTable, NestedQuery, NestedJoin, TVF, Pivot, JoinPart
}
