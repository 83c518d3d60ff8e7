/*
 * Fixes at construction whether the call has an OVER clause and answers both isAggregate and
 * isWindowed from that one flag. apply records the row's peer flag before delegating, so
 * needsOrder answers for the row being applied: 0 for a peer, 1 otherwise. getOffset hands back
 * whatever setPartitionSize stored.
 */
package GarviTia;

import cdata.sql.SqlFormulaColumn;

/**
 * The node of an aggregate or window function call; without an OVER clause it is an aggregate,
 * computed once per group. The peer flag apply is given tells RANK, DENSE_RANK and PERCENT_RANK
 * whether the row ties with the one before; NTILE and PERCENT_RANK take the partition's size.
 */
class WindowAggregateColumn extends WindowFunctionColumn {
    private final boolean windowed;
    private boolean peer;
    /**
     * Stays -1 until setPartitionSize is called.
     */
    private int partitionSize = -1;

    public WindowAggregateColumn(SqlFormulaColumn c, QueryNode parent) {
        super(c, parent);
        this.windowed = c.getOverClause() != null;
    }

    public void setPartitionSize(int rows) {
        this.partitionSize = rows;
    }

    @Override
    public void apply(DataRow frame, int position, boolean isPeer) {
        // Set before super.apply, so that needsOrder, if it is read during that call, reflects
        // this row rather than the previous one.
        this.peer = isPeer;
        super.apply(frame, position, isPeer);
    }

    @Override
    protected int needsOrder() {
        return this.peer ? 0 : 1;
    }

    @Override
    protected int getOffset() {
        return this.partitionSize;
    }

    @Override
    public boolean isAggregate() {
        return !this.windowed;
    }

    @Override
    public boolean isWindowed() {
        return this.windowed;
    }
}
