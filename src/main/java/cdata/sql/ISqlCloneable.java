/*
 * Deep copying for model nodes; the copy is returned as Object, so callers cast it.
 */
package cdata.sql;

/** A model node that gives a deep copy of itself. */
public interface ISqlCloneable {
    Object clone();
}
