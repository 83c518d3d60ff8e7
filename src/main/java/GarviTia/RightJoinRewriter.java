/*
 * Rewrites RIGHT joins in SELECT statements as LEFT joins with the two sides swapped, so "A RIGHT
 * JOIN B ON c" becomes "B LEFT JOIN A ON c". For a union it recurses into both sides. For a plain
 * select, StatementVisitor runs first; then each FROM table whose join tree holds a right join is
 * flattened by flattenNestedJoins and rewritten by rewriteRightJoins. Other statement kinds are
 * left untouched.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

class RightJoinRewriter extends SqlRewriter {

  public RightJoinRewriter(SqlRewriter parent, List<Exception> warnings) {
    super(parent, warnings);
  }

  @Override
  public void rewriteStatement(SqlStatement statement, IDataMetadata metadata) throws Exception {
    if (!(statement instanceof SqlQueryStatement))
      return;
    if ((statement instanceof SqlSelectUnionStatement)) {
      SqlSelectUnionStatement union = (SqlSelectUnionStatement)statement;
      rewriteStatement(union.getLeft(), metadata);
      rewriteStatement(union.getRight(), metadata);
    } else {
      SqlSelectStatement select = (SqlSelectStatement)statement;

      StatementVisitor visitor = new StatementVisitor(this, warnings, metadata);
      select.accept(visitor);

      SqlCollection tables = select.getTables();
      // setTables is called only when at least one table was replaced.
      boolean hasModified = false;

      for (int i = 0; i < tables.size(); i++) {
        SqlTable table = (SqlTable)tables.get(i);
        if (hasRightJoin(table)) {
          hasModified = true;
          SqlTable flat = flattenNestedJoins(table);
          tables.set(i, rewriteRightJoins(flat));
        }

      }

      if (hasModified)
        select.setTables(tables);
    }
  }

  /**
   * Rebuilds a join chain as a left-nested tree. The head, unwrapped if it is a nested join, is
   * joined to each chained table in turn, and the accumulated result is wrapped as a nested join
   * once it holds a join, so A-B-C becomes (A join B) join C. Each leaf is cloned with no join, so
   * the rest of the chain is not repeated inside it.
   */
  private static SqlTable flattenNestedJoins(SqlTable table) throws Exception
  {
    if ((table == null) || (table.getJoin() == null)) {
      return table;
    }
    SqlTable result;
    if (table.isNestedJoinTable())
      result = table.getNestedJoin();
    else if (table.isNestedQueryTable()) {
      result = new SqlTable(table.getQuery(), table.getAlias());
    }
    else {
      result = new SqlTable(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias());
    }
    SqlJoin join = table.getJoin();
    do {
      SqlTable leaf = join.getTable();
      SqlTable leafclone = new SqlTable(leaf.getCatalog(), leaf.getSchema(), leaf.getName(), 
        leaf.getAlias(), null, leaf.getNestedJoin(), leaf.getQuery(), leaf.getTableValueFunction(), 
        leaf.getCrossApply(), leaf.getPivot());
      if (result.hasJoin())
        result = new SqlTable(null, result);
      result = ExpressionRewriter.joinTables(result, leafclone, join.getJoinType(), join.hasOuter(), 
        join.isEach(), join.getCondition());
      join = leaf.getJoin();
    } while (join != null);

    return result;
  }

  /**
   * Looks inside a nested join first, then along the join chain. Tables without a join of their
   * own are inspected only for a nested join.
   */
  private static boolean hasRightJoin(SqlTable table)
  {
    boolean result = false;
    if (table != null) {
      if (table.isNestedJoinTable())
        result = hasRightJoin(table.getNestedJoin());
      if ((!result) && (table.hasJoin())) {
        SqlJoin join = table.getJoin();
        if (JoinType.RIGHT == join.getJoinType())
          result = true;
        else
          result = hasRightJoin(join.getTable());
      }
    }
    return result;
  }

  /**
   * Rewrites right joins inside a nested join first, rebuilding the table only when that changed
   * something. If the table's own join is then RIGHT, the joined table becomes the new head. The
   * old head becomes the right side of a LEFT join that keeps the same condition, each flag and
   * outer flag.
   */
  private static SqlTable rewriteRightJoins(SqlTable table) throws Exception
  {
    if ((table == null) || ((!table.hasJoin()) && (!table.isNestedJoinTable()))) {
      return table;
    }
    if (table.isNestedJoinTable()) {
      SqlTable nested = table.getNestedJoin();
      SqlTable rewritten = hasRightJoin(nested) ? rewriteRightJoins(flattenNestedJoins(nested)) : nested;
      if (table.getNestedJoin() != rewritten) {
        table = new SqlTable(table.getCatalog(), table.getSchema(), table.getName(), table.getAlias(), 
          table.getJoin(), rewritten, table.getQuery(), table.getTableValueFunction(), 
          table.getCrossApply(), table.getPivot());
      }
    }

    if (table.getJoin() != null) {
      SqlJoin join = table.getJoin();
      if (JoinType.RIGHT == join.getJoinType()) {
        SqlTable left;
        SqlTable leftRewritten;
        // Only a nested-join right side is rewritten recursively; a plain table is used as it is.
        if (join.getTable().isNestedJoinTable())
          leftRewritten = rewriteRightJoins(join.getTable());
        else
          leftRewritten = join.getTable();
        // The old head is rebuilt without its join, keeping its nested-join, query or function
        // form.
        if (table.isNestedJoinTable()) {
          left = table.getNestedJoin();
          left = new SqlTable(null, left);
        }
        else if (table.isNestedQueryTable())
          left = new SqlTable(table.getQuery(), table.getName(), table.getAlias());
        else if (table.isFunctionValueTable())
          left = new SqlTable(table.getTableValueFunction());
        else {
          left = new SqlTable(table.getCatalog(), table.getSchema(), table.getName(), 
            table.getAlias(), null, table.getNestedJoin(), table.getQuery(), table.getTableValueFunction(), 
            table.getCrossApply(), table.getPivot());
        }
        SqlJoin left_join = new SqlJoin(JoinType.LEFT, left, join.getCondition(), join.isEach(), 
          join.hasOuter());

        // The new head copies leftRewritten except for its join, which becomes the LEFT join.
        // flattenNestedJoins clones every leaf with a null join before joining it.
        table = new SqlTable(leftRewritten.getCatalog(), leftRewritten.getSchema(), leftRewritten.getName(), 
          leftRewritten.getAlias(), left_join, leftRewritten.getNestedJoin(), leftRewritten.getQuery(), 
          leftRewritten.getTableValueFunction(), leftRewritten.getCrossApply(), leftRewritten.getPivot());
      }
    }
    return table;
  }
}
