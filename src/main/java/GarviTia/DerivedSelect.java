/*
 * Wraps a copy of a select together with a fixed pushed-directly flag and an execution mode.
 * isReevaluationRequired and isDriverResolved read the mode, and clone carries the special columns
 * along with the statement.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;

/**
 * A SELECT the engine builds from a query (PIVOT, a select list without tables) and runs as a
 * derived table, with how it runs: Immediate is evaluated by the engine again, Full is resolved
 * by the driver (the top of the chain), None is evaluated by the engine as it stands. A select
 * pushed directly goes to the data access unchanged.
 */
public class DerivedSelect extends SqlSelectStatement {
  public enum ExecutionMode {
    Immediate,
    Full,
    None
  }

  private final boolean pushedDirectly;
  private final ExecutionMode mode;
  private final SqlCollection<SqlColumn> specialColumns = new SqlCollection<SqlColumn>();

  public DerivedSelect(SqlSelectStatement select, boolean pushedDirectly, ExecutionMode mode) {
    // The dialect processor comes from the source select; copyFrom then fills in the statement's
    // parts.
    super(select.getDialectProcessor());
    copyFrom(select);
    this.pushedDirectly = pushedDirectly;
    this.mode = mode;
  }

  public boolean isPushedDirectly() {
    return pushedDirectly;
  }

  public boolean isReevaluationRequired() {
    // Immediate and Full both count as needing re-evaluation; only None skips it.
    return mode != ExecutionMode.None;
  }

  public boolean isDriverResolved() {
    return mode == ExecutionMode.Full;
  }

  /** The columns of the original query this select stands in for (EmptySelectListRewriter). */
  public SqlCollection<SqlColumn> getSpecialColumns() {
    return specialColumns;
  }

  @Override
  public Object clone() {
    // The constructor copies only the statement, so the special columns are added here; the
    // collection is new, but the column objects in it are shared.
    DerivedSelect clone = new DerivedSelect(this, pushedDirectly, mode);
    clone.specialColumns.addAll(specialColumns);
    return clone;
  }
}
