/*
 * Which way a SqlPIVOT rotates its data.
 */
package cdata.sql;

/** PIVOT or UNPIVOT of a SqlPIVOT. */
public enum PIVOTType {
    PIVOT, UNPIVOT
}
