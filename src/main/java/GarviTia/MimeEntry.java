/*
 * Stores a row of name–value text pairs in two parallel lists, where position i of names labels
 * position i of values. Lookups by name scan for the first case-insensitive match. An entry built
 * over a column map keeps that map object and writes new names into it as set adds them, so the
 * map and the lists stay in step.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of named text values (an item of a script or a result). Names are matched ignoring case.
 * An entry built over a column map (name to value position) reports isMap().
 */
public class MimeEntry {
    /**
     * Always the same length as values; a null here marks a value with no name, which hides it
     * from getNames and from lookups by name.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();
    /**
     * Stays null for entries made with the no-argument constructor, and isMap reports that.
     */
    private HashMap<String, Integer> map;

    public MimeEntry() {
    }

    /**
     * An entry over a row: map gives each name the position of its value in row.
     */
    public MimeEntry(HashMap<String, Integer> map, List<?> row) {
        // The map object is kept, not copied, so names later added by set also land in the
        // caller's map and in any other entry built over it.
        this.map = map;
        for (Object value : row) {
            // Every slot starts out unnamed, and a value whose position no map entry gives stays
            // unnamed; values are stored as their toString text, while null stays null.
            this.names.add(null);
            this.values.add(value == null ? null : value.toString());
        }
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            // For example, map {A=0, B=2} over row [x, y, z] gives names [A, null, B], so y can be
            // read only by position; a map position at or past the row's size throws from
            // List.set.
            this.names.set(e.getValue(), e.getKey());
        }
    }

    public boolean isMap() {
        return this.map != null;
    }

    public HashMap<String, Integer> getMap() {
        return this.map;
    }

    /**
     * The names that have a value, in value order.
     */
    public String[] getNames() {
        List<String> result = new ArrayList<String>();
        for (String name : this.names) {
            if (name != null) {
                result.add(name);
            }
        }
        return result.toArray(new String[0]);
    }

    private int indexOf(String name) {
        for (int i = 0; i < this.names.size(); i++) {
            // The first match wins, so when two positions carry names differing only in case, the
            // later one cannot be reached by name.
            if (this.names.get(i) != null && this.names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The value at a position; null past the end.
     */
    public String getValue(int index) {
        // The -1 that indexOf gives for an unknown name falls in the out-of-range case here, so
        // getValue(String) returns null for it.
        return index >= 0 && index < this.values.size() ? this.values.get(index) : null;
    }

    /**
     * The value of a name; null when the entry has no such name.
     */
    public String getValue(String name) {
        return this.getValue(this.indexOf(name));
    }

    public String get(String name) {
        return this.getValue(name);
    }

    public String getString(String name) {
        return this.getValue(name);
    }

    /**
     * Replaces the value of a name, or adds the name at the end.
     */
    public void set(String name, String value) {
        int i = this.indexOf(name);
        // When a name is already present, only its value changes, so neither the position nor the
        // map changes.
        if (i >= 0) {
            this.values.set(i, value);
            return;
        }
        this.names.add(name);
        this.values.add(value);
        if (this.map != null) {
            // The new name is recorded at the last position, keeping the map in line with the
            // lists.
            this.map.put(name, this.values.size() - 1);
        }
    }
}
