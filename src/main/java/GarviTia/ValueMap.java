/*
 * A set of result rows that also answers as a value holder: a non-null value of SQL type OTHER
 * whose value is the set itself.
 */
package GarviTia;

import cdata.sql.IResultSet;

import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rows of a subquery's result as a value: each distinct row (a ValueRow) once, in the order
 * they came. Numbers that compare equal count as one value.
 */
class ValueMap implements RowValueItem {
  /**
   * LinkedHashSet keeps first-seen order and drops any row that equals one already held, as
   * ValueRow's equals and hashCode decide.
   */
  private final Set<RowValueItem> rows = new LinkedHashSet<RowValueItem>();

  /** context: what the rows compare under, which fill is given again. */
  ValueMap(ConnectionContext context) {
  }

  /** Reads the rows of the result. */
  void fill(IResultSet rs, ConnectionContext context) throws Exception {
    while (rs.next()) {
      // A new ValueRow is made per result row. Each column value, from index 0, goes through
      // DecomposedResultSet.normal before it is wrapped.
      ValueRow row = new ValueRow(context);
      for (int i = 0; i < rs.getColumnCount(); i++)
        row.addValue(new ResultValue(DecomposedResultSet.normal(rs.getValue(i))));
      rows.add(row);
    }
  }

  int size() {
    return rows.size();
  }

  Set<RowValueItem> keySet() {
    return rows;
  }

  /**
   * An empty result is still not NULL.
   */
  public boolean isNull() {
    return false;
  }

  public Object getValue() {
    // getValue, getRawValue and keySet all return the live set, so a change made through any of
    // them changes this map.
    return rows;
  }

  public Object getRawValue() {
    return rows;
  }

  public int getSqlType() {
    return Types.OTHER;
  }

  public int getValueTypeId() {
    return ValueArithmetic.ValueType.OTHER.getId();
  }
}
