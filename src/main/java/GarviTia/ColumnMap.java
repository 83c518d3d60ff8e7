/*
 * Holds two independent stores: a positional list of column metadata read through index accessors,
 * and an identity map from each column to the select items it was turned into.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns under one name, in two uses: the columns of one table, as a command's column maps give
 * them to wildcard expansion (by position); and the select items each column of a query was
 * turned into (by the column itself).
 */
public class ColumnMap {
  private final List<ColumnInfo> columns;
  /**
   * Keyed by identity, so lookup only finds the very SqlColumn object passed to add; adding the
   * same column again replaces its earlier items.
   */
  private final Map<SqlColumn, SqlCollection> items = new IdentityHashMap<>();

  public ColumnMap() {
    // The no-argument form uses an empty immutable list, so size is 0 and every index accessor
    // throws.
    this(List.of());
  }

  public ColumnMap(List<ColumnInfo> columns) {
    this.columns = columns;
  }

  public int size() {
    return columns.size();
  }

  /** The extra info of that name of the column at the position (InternalTableName, IsPseudoColumn ...). */
  public String getString(int index, String key) {
    return columns.get(index).getExtraInfo(key);
  }

  public String getTableName(int index) {
    return columns.get(index).getTableName();
  }

  public String getColumnName(int index) {
    return columns.get(index).getColumnName();
  }

  /** The items the column was turned into; null when it has none. */
  public SqlCollection lookup(SqlColumn column) {
    return items.get(column);
  }

  public void add(SqlColumn column, SqlCollection items) {
    this.items.put(column, items);
  }
}
