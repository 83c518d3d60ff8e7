/*
 * Pairs a source column with its cached counterpart and a bitmask of differences; hasFlag tests
 * one bit, so flags 6 means the type and the name differ.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

/** How a source column differs from the cached column it matches: flags 1 size, 2 type, 4 name. */
public class ColumnDifference {
  public final ColumnInfo sourceColumn;
  public final ColumnInfo cachedColumn;
  public final int flags;

  public ColumnDifference(ColumnInfo sourceColumn, ColumnInfo cachedColumn, int flags) {
    this.sourceColumn = sourceColumn;
    this.cachedColumn = cachedColumn;
    this.flags = flags;
  }

  public boolean hasFlag(int flag) {
    return (flags & flag) != 0;
  }
}
