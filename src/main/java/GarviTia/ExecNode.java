/*
 * Interface for one join input in the engine's nested-loop evaluation. A node is opened with the
 * columns of the sources before it. For each outer row, start resets it and next is called until
 * it returns null; then the node is closed. The rows it gives are already joined, so the next
 * source receives them as its outer rows.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

/**
 * The source of one FROM item of a query the engine evaluates, joined in a nested loop: for each
 * row of the sources before it (start), next gives the joined rows, the outer values followed by
 * this source's.
 */
public interface ExecNode {
  /**
   * Opens the source for a run of the query (a dependent source opens again for each outer row);
   * outerColumns are the columns of the sources before it. Gives the source's columns. With
   * behavior 2 (ExecutionFlags.isSchemaOnly) only the columns are asked for: no row follows.
   */
  ColumnInfo[] open(QueryOptions options, ColumnInfo[] outerColumns, int behavior) throws Exception;

  /** The join condition a pair of rows must meet (null: every pair); it reads the joined row. */
  void setCondition(TreeNode condition);

  /** Starts the rows for the next outer row; null for the first source of the join. */
  void start(DataRow outer) throws Exception;

  /** The next joined row; null when there is none for this outer row. */
  DataRow next() throws Exception;

  void close() throws Exception;
}
