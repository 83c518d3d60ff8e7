/*
 * An ArrayList of SQL parts whose clone copies each element that is ISqlCloneable and shares every
 * other element by reference.
 */
package cdata.sql;

import java.util.ArrayList;

public class SqlCollection<T> extends ArrayList<T> implements ISqlCloneable {

    public SqlCollection() {
        super();
    }

    public SqlCollection(int capacity) {
        super(capacity);
    }


    @Override
    public Object clone() {
        // The copy is presized to the current element count.
        SqlCollection clone = new SqlCollection<>(size());
        for(T item : this)
            if(item instanceof ISqlCloneable)
                clone.add(((ISqlCloneable)item).clone());
            else
                clone.add(item);
        return clone;
    }

    /**
     * Passing an int picks the remove-by-index overload, not remove(Object).
     */
    public void removeAt(int i) { remove(i); }
}
