/*
 * Supplies the shared behaviour of query tree nodes: a child list kept in select order, recursive
 * reset, bind and prepare, and source collection and constant checks over the children. A null
 * child list marks a leaf, and replaceChild keeps that rule by dropping the list once it empties.
 * The flags and metadata default to false or null for subclasses to override.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the query tree's nodes: the name, the parent, the children (null for a leaf), the place
 * in the select list and the hidden flag. Binding, preparing and resetting reach the children.
 */
public abstract class QueryElement implements QueryNode, Cloneable {
    private final String name;
    private final QueryNode parent;
    /**
     * Null, never an empty list, when there are no children; getSources and isConstantValue rely
     * on that to spot leaves.
     */
    private List<TreeNode> children;
    private int position;
    private boolean hidden;

    protected QueryElement(String name, QueryNode parent) {
        this.name = name;
        this.parent = parent;
    }

    /**
     * A shallow copy with a child list of its own.
     */
    protected QueryElement copy() throws Exception {
        // clone works because the class implements Cloneable; the copy shares name, parent and
        // child nodes.
        QueryElement copy = (QueryElement) clone();
        if (this.children != null) {
            // A new list, so that replaceChild on the copy cannot change the original's children.
            copy.children = new ArrayList<TreeNode>(this.children);
        }
        return copy;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public QueryNode getParent() {
        return this.parent;
    }

    @Override
    public List<TreeNode> getChildren() {
        return this.children;
    }

    /**
     * Appends child when old is null, removes old when child is null, else puts child in old's
     * place. A list left empty becomes null.
     */
    public void replaceChild(TreeNode old, TreeNode child) {
        // Created up front so that the append case has a list; if nothing lands in it, the empty
        // check below sets it back to null.
        if (this.children == null) {
            this.children = new ArrayList<TreeNode>();
        }
        // Found by identity, so an equal but distinct node does not match; an old that is not a
        // child leaves the list as it was.
        int i = indexOf(old);
        if (old == null) {
            this.children.add(child);
        } else if (i >= 0 && child == null) {
            this.children.remove(i);
        } else if (i >= 0) {
            this.children.set(i, child);
        }
        if (this.children.isEmpty()) {
            this.children = null;
        }
    }

    /**
     * The expanded columns go before the wildcard child, in the order they come.
     */
    @Override
    public void addExpandedChild(TreeNode child, ColumnNode column) {
        int i = indexOf(child);
        if (i >= 0) {
            // Inserting at the wildcard's index pushes the wildcard right, so columns c1 then c2
            // give [c1, c2, *]; if child is not here, nothing is added.
            this.children.add(i, column);
        }
    }

    private int indexOf(TreeNode child) {
        for (int i = 0; this.children != null && i < this.children.size(); i++) {
            if (this.children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getTableAlias() {
        return null;
    }

    @Override
    public String getText() {
        return getName();
    }

    @Override
    public void reset() {
        if (getChildren() != null) {
            for (TreeNode child : getChildren()) {
                child.reset();
            }
        }
    }

    /**
     * Children are bound in list order; an exception from one stops the rest.
     */
    public void bind(ConnectionContext context) throws Exception {
        if (getChildren() != null) {
            for (TreeNode child : getChildren()) {
                child.bind(context);
            }
        }
    }

    public void prepare(ConnectionContext context) throws Exception {
        if (getChildren() != null) {
            for (TreeNode child : getChildren()) {
                child.prepare(context);
            }
        }
    }

    /**
     * The node itself for a leaf, else the sources of its children.
     */
    public Iterable<QueryNode> getSources() {
        List<QueryNode> sources = new ArrayList<QueryNode>();
        // A tree X(a, Y(b, c)) whose children report their sources the same way gives [a, b, c].
        if (getChildren() == null) {
            sources.add(this);
        } else {
            for (TreeNode child : getChildren()) {
                for (QueryNode source : child.getSources()) {
                    sources.add(source);
                }
            }
        }
        return sources;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public boolean isHead() {
        return false;
    }

    @Override
    public boolean isTail() {
        return false;
    }

    @Override
    public boolean isSecondary() {
        return false;
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public List<TreeNode> getColumns() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String getAlias() {
        // Goes through getAliasName, so a subclass that overrides that method changes getAlias as
        // well.
        return getAliasName();
    }

    public String getAliasName() {
        return getName();
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
        return null;
    }

    /**
     * Whether every child is constant; a leaf says for itself.
     */
    @Override
    public boolean isConstantValue() {
        // A leaf is never constant here, so a subclass has to say so for its literals; a node over
        // only such leaves, such as f(1, 2), then counts as constant.
        if (getChildren() == null) {
            return false;
        }
        for (TreeNode child : getChildren()) {
            if (!child.isConstantValue()) {
                return false;
            }
        }
        return true;
    }
}
