/*
 * Collects per-table pushdown decisions in mutable fields that only the package can set.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * What a FROM table's pushed SELECT carries beyond its columns (QueryPlanner): the WHERE
 * conjuncts it pushes, an IN list it cuts into slices, the ORDER BY it pushes, and whether some
 * criteria on the table stay in the engine.
 */
public class TablePlan {
  /**
   * Filled in place through the list getCriteria returns; it starts empty and is never replaced.
   */
  private final List<SqlExpression> criteria = new ArrayList<SqlExpression>();
  private SqlCriteria slice;
  private SqlCollection<SqlOrderSpec> orderBy;
  private boolean partial;

  public List<SqlExpression> getCriteria() {
    return criteria;
  }

  /** The IN criterion whose values the pushed queries share out; null for one query. */
  public SqlCriteria getSlice() {
    return slice;
  }

  void setSlice(SqlCriteria slice) {
    this.slice = slice;
  }

  /** Null when the engine orders the rows. */
  public SqlCollection<SqlOrderSpec> getOrderBy() {
    return orderBy;
  }

  void setOrderBy(SqlCollection<SqlOrderSpec> orderBy) {
    this.orderBy = orderBy;
  }

  public boolean isPartial() {
    return partial;
  }

  /**
   * There is no way to clear the flag: once one criterion stays in the engine, the plan stays
   * partial.
   */
  void setPartial() {
    partial = true;
  }
}
