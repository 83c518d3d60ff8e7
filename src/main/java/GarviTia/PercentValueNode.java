/*
 * Each computePercent call counts one more row, updates the rank and rewrites the value;
 * initialize clears the rank so that a new partition starts over.
 */
package GarviTia;

/**
 * PERCENT_RANK: (rank - 1) / (rows - 1) over a partition of offset rows, 0 for a single row. A row
 * that is not a peer of the one before (ordered) takes its row number as rank.
 */
public class PercentValueNode extends ValueNode {
    private long rank;

    public PercentValueNode(double value) {
        super(Double.valueOf(value));
    }

    public void computePercent(int offset, boolean ignoreNull, boolean ordered) {
        increment();
        // The rank is set on the first row and on each row that starts a new peer group, and peers
        // keep it; in 5 rows, a third row that starts a group gets rank 3 and value (3 - 1) / (5 -
        // 1) = 0.5.
        if (ordered || this.rank == 0) {
            this.rank = getCount();
        }
        setValue(Double.valueOf(offset > 1 ? (double) (this.rank - 1) / (offset - 1) : 0.0));
    }

    @Override
    protected void initialize() {
        super.initialize();
        this.rank = 0;
    }
}
