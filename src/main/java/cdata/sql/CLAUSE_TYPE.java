/*
 * Enumerates the parts of a query a modifier can be inside.
 */
package cdata.sql;

/** The clause a SqlModifier is visiting. */
public enum CLAUSE_TYPE {
    NONE, COLUMNS, TABLE, CRITERIA, GROUPBY, HAVING, ORDERBY, LIMIT, OFFSET, WITH, VALUES, NESTED_QUERY
}
