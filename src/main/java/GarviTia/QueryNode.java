/*
 * Contract that every node of the query tree meets: navigation, position in the select list and
 * visibility, grouping and placement flags, alias and column metadata. QueryElement gives the
 * common defaults.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

import java.util.List;

/**
 * A node of the tree the engine builds for a query's select list and clauses: its place in the
 * tree, its flags and its result metadata.
 */
public interface QueryNode {
    /**
     * The child nodes, or null for a leaf.
     */
    List<TreeNode> getChildren();

    QueryNode getParent();

    /**
     * Puts a column expanded from the wildcard child beside it.
     */
    void addExpandedChild(TreeNode child, ColumnNode column);

    String getTableAlias();

    String getText();

    /**
     * QueryElement passes a reset down to every child.
     */
    void reset();

    /**
     * Whether the node is computed once per group (an aggregate).
     */
    boolean isGrouped();

    boolean isHead();

    boolean isTail();

    boolean isSecondary();

    boolean isOptional();

    /**
     * The place of the node in the select list.
     */
    int getPosition();

    void setPosition(int position);

    /**
     * The column nodes of a node that stands for a list of columns, or null.
     */
    List<TreeNode> getColumns();

    boolean isHidden();

    String getAlias();

    ColumnInfo getColumnInfo(int schemaType, int tableType);

    /**
     * QueryElement takes a node as constant only when all its children are.
     */
    boolean isConstantValue();
}
