/*
 * Subclasses supply the window evaluation, the metadata, the row and peer positions and the frame,
 * and this base ties them together for the engine. evaluate stores each value it computes into the
 * frame, evaluateLiteral only reads values back, and getFunctionName needs initFormula to have run
 * first.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlFormulaColumn;

/**
 * Base of the aggregate and window function nodes. Feeding a row (evaluate) accumulates it into
 * the frame the node was last applied to (getOwner); a running value new to the frame is kept
 * there at the node's row position, which apply is given. In a row that holds the finished values
 * (the frame after evaluateRow), evaluateLiteral reads the node's value at that position.
 */
public abstract class FormulaColumnNode extends QueryElement implements TreeNode {
    private SqlFormulaColumn formula;

    protected FormulaColumnNode(String name, QueryNode parent) {
        super(name, parent);
    }

    protected void initFormula(SqlFormulaColumn formula) {
        this.formula = formula;
    }

    public String getFunctionName() {
        return this.formula.getColumnName();
    }

    protected abstract ValueHolder evaluateWindow(DataRow row) throws Exception;

    protected abstract ColumnInfo createMetaInfo(int schemaType, int tableType);

    public abstract boolean isAggregate();

    public abstract boolean isWindowed();

    public abstract int getRowPosition();

    public abstract void setRowPosition(int position);

    public abstract int getPeerPosition();

    public abstract void setPeerPosition(int position);

    public abstract QueryNode[] getSubExpressions();

    /**
     * The frame the node accumulates into.
     */
    public abstract DataRow getOwner();

    @Override
    public ValueHolder evaluate(DataRow row) throws Exception {
        ValueHolder value = evaluateWindow(row);
        DataRow frame = getOwner();
        int position = getRowPosition();
        // The slot is written when the position lies past the frame's end or holds another object
        // (compared by identity), so feeding the same holder again skips the write. Example: a
        // frame of 3 items and position 5 takes the write. With no frame nothing is stored.
        if (frame != null && (position >= frame.size() || frame.getNode(position) != value)) {
            // The cast requires a subclass's ValueHolder to be a RowValueItem whenever a frame is
            // set.
            frame.setNode(position, (RowValueItem) value);
        }
        return value;
    }

    @Override
    public RowValueItem evaluateLiteral(DataRow row) throws Exception {
        return row.getNode(getRowPosition());
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
        return createMetaInfo(schemaType, tableType);
    }

    @Override
    public boolean isGrouped() {
        return isAggregate();
    }
}
