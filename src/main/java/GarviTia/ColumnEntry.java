/*
 * A Hashtable of string properties that describe one column, read through getValue; because it is
 * a Hashtable, a null key throws NullPointerException.
 */
package GarviTia;

import java.util.Hashtable;

/**
 * A result column asked for by name: the values ColumnName (its name in the result),
 * BaseColumnName (the table column it reads, when that differs) and TableName.
 */
class ColumnEntry extends Hashtable<String, String> {
    /** Null when the entry has no value of that name. */
    public String getValue(String key) {
        return get(key);
    }
}
