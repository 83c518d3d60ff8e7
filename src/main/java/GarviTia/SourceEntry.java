/*
 * getNodes returns the field itself, not a copy, so callers fill the node list through it.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.List;

/**
 * A FROM source of the query with the tree nodes that read it; QueryResolver walks each node up to
 * its root to find the roots of the tree.
 */
public class SourceEntry {
    private final List<TreeNode> nodes = new ArrayList<TreeNode>();

    public List<TreeNode> getNodes() {
        return this.nodes;
    }
}
