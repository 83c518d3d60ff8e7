package GarviTia;

/** A node of the query tree whose value is what a subquery returns for the row. */
interface SubQueryResult extends TreeNode {
}
