/*
 * Stores and fetches arrays of Hashtables, keyed by a name string.
 */
package GarviTia;

import java.util.Hashtable;

interface TableStore {
    public Hashtable[] getTables(String name);

    public void putTables(String name, Hashtable[] tables);
}
