/*
 * A TreeNode that reports open and closed state, has an owning DataRow, and applies itself to
 * rows.
 */
package GarviTia;

public interface ValueSource
extends TreeNode {
    public boolean isOpen();

    public boolean isClosed();

    public DataRow getOwner();

    public void apply(DataRow row, int index, boolean flag);
}
