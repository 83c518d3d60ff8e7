/*
 * Holds a row's values in an ArrayList addressed by position. The time flag is fixed at
 * construction and only reported, never used by the row itself.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the engine: the values of the joined sources in column order, or the running values
 * (ValueNode) of a window frame or group by position. usesRsbTime tells whether date and time
 * values are RsbDateTime.
 */
public class DataRow {
    private final List<RowValueItem> values = new ArrayList<RowValueItem>();
    private final boolean useRsbTime;

    public DataRow(boolean useRsbTime) {
        this.useRsbTime = useRsbTime;
    }

    public void addValue(RowValueItem value) {
        this.values.add(value);
    }

    public int size() {
        return this.values.size();
    }

    public RowValueItem getNode(int index) {
        return this.values.get(index);
    }

    /**
     * Replaces the value at index, or appends it when index is the size.
     */
    public void setNode(int index, RowValueItem value) {
        // Appending at index == size lets a caller fill a row in position order with setNode
        // alone; an index above the size, or below zero, throws from ArrayList.set.
        if (index == this.values.size()) {
            this.values.add(value);
        } else {
            this.values.set(index, value);
        }
    }

    public boolean usesRsbTime() {
        return this.useRsbTime;
    }
}
