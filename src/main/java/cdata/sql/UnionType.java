/*
 * Lists the set operators a union statement can combine queries with.
 */
package cdata.sql;

/** Set operator of a SqlSelectUnionStatement. */
public enum UnionType {
    UNION, UNION_ALL, INTERSECT, EXCEPT
}
