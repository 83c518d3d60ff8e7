/*
 * Tags a SqlValue's kind; UNKNOWN covers Types codes with no mapping.
 */
package cdata.sql;

/** Type tag of a SqlValue. */
public enum SqlValueType {
    UNKNOWN, NULL, STRING, NUMBER, DATETIME, BOOLEAN, BINARY
}
