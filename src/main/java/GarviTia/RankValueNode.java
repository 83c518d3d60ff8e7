/*
 * Computes RANK: every row raises the count, and the first row (value still null) or a non-peer
 * takes the count. For example, the orders first, 0, 1 give the ranks 1, 1, 3.
 */
package GarviTia;

/**
 * RANK: each row of the partition counts; a row that is not a peer of the one before (order not
 * 0) takes its row number as rank, a peer keeps the rank.
 */
public class RankValueNode extends ValueNode {
    public RankValueNode() {
        super(null);
    }

    public void rank(int order, boolean ignoreNull, ConnectionContext context) {
        increment();
        if (order != 0 || isNull()) {
            setValue(nextRank());
        }
    }

    protected Long nextRank() {
        return Long.valueOf(getCount());
    }
}
