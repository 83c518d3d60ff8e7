/*
 * Executes both halves of a UNION when opened, then streams the left result followed by the right
 * one. When the union is distinct, repeated rows are dropped through a hash set. Calls must go
 * open, then start, then next; start rewinds both results, so an opened node can be read again.
 * Column metadata and types come from the left query.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.JoinType;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.UnionType;

import java.util.HashSet;
import java.util.Set;

/**
 * The rows of a UNION: those of its left query, then those of its right one, each run through
 * the engine's chain. UNION ALL gives every row; UNION (or distinct) gives each row once. The
 * columns are the left query's.
 */
public class UnionNode implements ExecNode {
  private final ExecModelContract model;
  private final SqlSelectUnionStatement union;
  private final CancelState cancelState;
  private final boolean distinct;
  private final ConnectionContext context;
  private IResultSet left, right, current;
  private ColumnInfo[] columns;
  private Set<RowValue> seen;

  /** dataAccess and joinType as for the other sources; the parts run through the model. */
  public UnionNode(IDataAccess dataAccess, ExecModelContract model, SqlSelectUnionStatement union, JoinType joinType,
      CancelState cancelState, boolean distinct, ConnectionContext context) {
    this.model = model;
    this.union = union;
    this.cancelState = cancelState;
    // A plain UNION is always distinct; the flag can only add distinctness to UNION ALL.
    this.distinct = distinct || union.getUnionType() == UnionType.UNION;
    this.context = context;
  }

  public ColumnInfo[] open(QueryOptions options, ColumnInfo[] outerColumns, int behavior) throws Exception {
    // Releases the results of an earlier open before both parts run again.
    close();
    if (union.getUnionType() != UnionType.UNION && union.getUnionType() != UnionType.UNION_ALL)
      throw new SqlException("ExecModel", "The engine does not evaluate " + union.getUnionType() + ".");
    left = run(union.getLeft(), behavior);
    right = run(union.getRight(), behavior);
    columns = left.getMetadata();
    // Only the column counts are compared; right rows are typed with the left query's columns.
    if (right.getMetadata().length != columns.length)
      throw new SqlException("ExecModel", "The queries of a UNION give different numbers of columns.");
    return columns;
  }

  private IResultSet run(SqlQueryStatement part, int behavior) throws Exception {
    return model.execute(model.createStatement(context.getStatement(), new SqlParser(part), null, null), behavior, false);
  }

  /** A union has no condition. */
  public void setCondition(TreeNode condition) {
  }

  public void start(DataRow outer) throws Exception {
    left.absolute(ScrollableCursor.START);
    right.absolute(ScrollableCursor.START);
    current = left;
    // A fresh set is made per start, so duplicates are judged within one pass only.
    seen = distinct ? new HashSet<RowValue>() : null;
  }

  public DataRow next() throws Exception {
    while (current != null) {
      // Cancellation is checked before each row read, so a cancelled query stops between rows.
      if (cancelState.isCancelled())
        throw new SqlException("ExecModel", "The query was cancelled.");
      if (!current.next()) {
        // When the left result is exhausted, reading switches to the right; when the right is
        // exhausted, the loop ends and next returns null.
        current = current == left ? right : null;
        continue;
      }
      DataRow row = new DataRow(false);
      RowValue key = new RowValue(context);
      for (int i = 0; i < columns.length; i++) {
        Object value = current.getValue(i);
        row.addValue(new TypedValue(value, columns[i].getDataType(), false));
        // The key holds the values passed through DecomposedResultSet.normal, while the row keeps
        // them as read.
        key.addValue(new ResultValue(DecomposedResultSet.normal(value)));
      }
      // Example: with left rows (1), (2) and right rows (2), (3), UNION gives 1, 2, 3 and UNION
      // ALL gives 1, 2, 2, 3; repeats within one side are dropped too.
      if (seen == null || seen.add(key))
        return row;
    }
    return null;
  }

  public void close() throws Exception {
    if (left != null)
      left.close();
    if (right != null)
      right.close();
    // Clearing the fields makes a second close do nothing.
    left = right = current = null;
  }
}
