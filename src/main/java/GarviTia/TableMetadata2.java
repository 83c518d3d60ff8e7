/*
 * Keeps the columns in a plain ArrayList and searches them linearly. The index getters read the
 * ColumnInfo at a position, and the name lookups all go through findColumn. fromColumns builds an
 * instance by filtering a source's reported columns by table name and by the hidden flag.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The columns of one table, or of the result columns that belong to one table alias, in order.
 * Names and aliases are found ignoring case.
 */
public class TableMetadata2 extends ArrayList<ColumnInfo> {
  public TableMetadata2() {}

  public TableMetadata2(ColumnInfo[] columns) {
    super(Arrays.asList(columns));
  }

  /**
   * Overridden so callers get a ColumnInfo[] instead of Object[]; an empty list gives a
   * zero-length array.
   */
  @Override
  public ColumnInfo[] toArray() {
    return toArray(new ColumnInfo[0]);
  }

  /**
   * The columns a source reported that belong to the table (all of them, or those not hidden);
   * when required, a table with no columns is an error.
   */
  static TableMetadata2 fromColumns(ColumnInfo[] reported, String table, boolean includeHidden, boolean required) throws SqlException {
    TableMetadata2 columns = new TableMetadata2();
    // The table is matched with namesEqual, so for the table Orders, columns reported under ORDERS
    // are kept too.
    for (ColumnInfo column : reported)
      if (StringUtils2.namesEqual(table, column.getTableName()) && (includeHidden || !column.getIsHidden()))
        columns.add(column);
    // Without required, an unknown table yields an empty list instead of an exception.
    if (required && columns.isEmpty())
      throw ExceptionFactory.create("TableDoesNotExistException", "The table [{0}] does not exist.", new Object[] { table });
    return columns;
  }

  public void addColumn(ColumnInfo column) {
    add(column);
  }

  public int getColumnCount() {
    return size();
  }

  public ColumnInfo getColumn(int index) {
    return get(index);
  }

  /**
   * The position of the first column with that name, or whose alias (its name, when it has no
   * alias) is that alias; a null argument matches nothing. -1 when none matches.
   */
  public int findColumn(String name, String alias) {
    for (int i = 0; i < size(); i++) {
      ColumnInfo column = get(i);
      // A column named cust_id with no alias answers to the alias CUST_ID, so findColumn(null,
      // "CUST_ID") finds it.
      String columnAlias = column.getColumnAlias() == null ? column.getColumnName() : column.getColumnAlias();
      // Both tests run per column in list order, so the earliest column matching either the name
      // or the alias wins, even if a later one matches both.
      if (name != null && StringUtils2.namesEqual(name, column.getColumnName())
          || alias != null && StringUtils2.namesEqual(alias, columnAlias))
        return i;
    }
    return -1;
  }

  /** The column of that name; null when there is none. */
  public ColumnInfo getColumn(String name) {
    // The alias is passed as null, so only column names match here, never aliases.
    int index = findColumn(name, null);
    return index < 0 ? null : get(index);
  }

  public boolean hasColumn(String name) {
    return findColumn(name, null) > -1;
  }

  /** The extra info of that name of the column; null when either is missing. */
  public String getColumnProperty(String column, String property) {
    ColumnInfo info = getColumn(column);
    return info == null ? null : info.getExtraInfo(property);
  }

  public boolean isReadOnly(String column) {
    // getColumn gives null for an unknown name, so the column must exist before this is called.
    return getColumn(column).getIsReadonly();
  }

  public boolean isKey(int index) {
    return get(index).getIsKey();
  }

  public String getColumnAlias(int index) {
    return get(index).getColumnAlias();
  }

  public String getTableName(int index) {
    return get(index).getTableName();
  }

  public String getColumnName(int index) {
    return get(index).getColumnName();
  }
}
