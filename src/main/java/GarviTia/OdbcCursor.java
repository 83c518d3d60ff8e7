/*
 * Turns an executed ODBC statement handle into a forward-only row cursor. The constructor
 * describes every column once. It builds the ColumnInfo metadata and a ColumnSetup that fixes the
 * C type each column is fetched in. next fetches a row and reads all its values at once, and
 * getValue then serves them, converting to the type asked for. Rows already passed can't be
 * revisited, so previous and backward absolute moves throw SQLSTATE HY109.
 */
package GarviTia;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.StringRef;
import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The rows of an executed ODBC statement, read forward only. The columns are described once into
 * ColumnDescriptors and a ColumnSetup, which gives the C type each column is read in; each fetched
 * row is read whole, left to right, and kept until the next fetch.
 */
class OdbcCursor implements RowCursor {
  private final wCallCallback statement;
  private final ColumnSetup setup = new ColumnSetup();
  private final ColumnInfo[] columns;
  /**
   * The values of the current row, indexed by 0-based column; null before the first fetch, after
   * the last one and after close.
   */
  private Object[] row;
  /**
   * The 0-based index of the row last fetched, -1 before the first next; the fetch that finds no
   * more rows also advances it.
   */
  private int position = -1;
  /**
   * Set once SQL_NO_DATA is seen or the cursor is closed; next then returns false without fetching
   * again.
   */
  private boolean done;

  OdbcCursor(wCallCallback statement) throws SQLException {
    this.statement = statement;
    long handle = statement.getHandle();
    // count receives the column count. d is refilled per column by SQLDescribeCol: d[0] is read as
    // the SQL type, d[1] as the size and d[3] as nullability, and d[2] is passed on into
    // ColumnInfo.
    long[] count = new long[1], d = new long[4];
    statement.checkError(OdbcSql.SQLNumResultCols(handle, count));
    ColumnDescriptor[] descriptors = new ColumnDescriptor[(int) count[0]];
    columns = new ColumnInfo[descriptors.length];
    for (int i = 0; i < descriptors.length; i++) {
      StringRef name = new StringRef(), typeName = new StringRef();
      // ODBC numbers columns from 1, so column i is asked for as i + 1.
      statement.checkError(OdbcSql.SQLDescribeCol(handle, i + 1, name, d));
      statement.checkError(OdbcSql.SQLColAttribute(handle, i + 1, OdbcSql.SQL_DESC_TYPE_NAME, typeName, null));
      // The size is clamped because a driver may report a long larger than an int holds; for
      // example, 4294967296 becomes 2147483647.
      int type = jdbcType((int) d[0]), size = (int) Math.min(d[1], Integer.MAX_VALUE);
      descriptors[i] = new ColumnDescriptor(name.getValue(), type, typeName.getValue(), size);
      // SQL_NO_NULLS is 0; SQL_NULLABLE and SQL_NULLABLE_UNKNOWN allow nulls.
      columns[i] = new ColumnInfo(i, null, null, null, name.getValue(), type, size, size, (int) d[2], false, false,
          false, d[3] != 0, false, false, false, null, null,
          typeName.getValue() == null ? null : List.of("SystemDataType", typeName.getValue()));
    }
    // Must run after every descriptor exists, because next reads setup.driverTypes and
    // setup.sqlTypes for each column.
    setup.initColumns(descriptors);
  }

  /** The java.sql.Types code of an ODBC SQL type: wide text, GUID and ODBC 2 date types differ. */
  static int jdbcType(int odbcType) {
    // For example, 9, 10 and 11 become 91, 92 and 93, the java.sql.Types codes DATE, TIME and
    // TIMESTAMP; every code not listed passes through unchanged.
    switch (odbcType) {
      case -8: return Types.NCHAR;
      case -10: return Types.LONGNVARCHAR;
      case -11: return Types.CHAR;
      case 9: case 10: case 11: return odbcType + 82;
      default: return odbcType;
    }
  }

  public boolean next() throws Exception {
    if (done)
      return false;
    long handle = statement.getHandle();
    // Position moves before the fetch, so after the last row it sits one past it; absolute depends
    // on this count.
    position++;
    // checkError hands back the fetch result, so SQL_NO_DATA can be told from a row; the end is
    // remembered so later calls never fetch again.
    if (statement.checkError(OdbcSql.SQLFetch(handle)) == OdbcSql.SQL_NO_DATA) {
      done = true;
      row = null;
      return false;
    }
    row = new Object[columns.length];
    Object[] value = new Object[1];
    for (int i = 0; i < row.length; i++) {
      // Reset for each column, so a value from the previous column never carries over when nothing
      // is written.
      value[0] = null;
      int cType = setup.driverTypes[i];
      statement.checkError(OdbcSql.SQLGetData(handle, i + 1, cType, value));
      // Decimals and other types read as text get the Java form of their SQL type.
      boolean text = cType == OdbcSql.SQL_C_WCHAR || cType == OdbcSql.SQL_C_CHAR;
      // Character values are cast to String and converted once here to the column's SQL type;
      // other C types arrive already as Java objects.
      row[i] = text ? TypeConverter.DEFAULT.convert((String) value[0], setup.sqlTypes[i], 0) : value[0];
    }
    return true;
  }

  public boolean previous() throws SQLException {
    throw new SQLException("The cursor is forward only.", "HY109");
  }

  /** Moves forward to the 0-based row; a row already passed cannot be reached again. */
  public boolean absolute(int target) throws Exception {
    // A target behind the current row throws; the current row itself is allowed and fetches
    // nothing.
    if (target < position)
      throw new SQLException("The cursor is forward only.", "HY109");
    // Example: on a fresh cursor absolute(2) calls next three times (position -1 to 2). With only
    // two rows, the third fetch finds no data and the result is false.
    while (position < target && next())
      ;
    // Checks row as well as position, because the fetch that finds no data also moves position.
    return row != null && position == target;
  }

  public void close() throws SQLException {
    // Marks the cursor finished first, so next and getValue stop even when the statement handle is
    // already gone.
    done = true;
    row = null;
    if (statement.getHandle() != 0) // freed already when its connection was closed
      statement.checkError(OdbcSql.SQLFreeStmt(statement.getHandle(), OdbcSql.SQL_CLOSE));
  }

  public ColumnInfo[] getMetadata() {
    return columns;
  }

  public Object getValue(int column, int dataType) throws Exception {
    // Before the first next, after the end and after close there is no row, which gives SQLSTATE
    // 24000.
    if (row == null)
      throw new SQLException("No current row.", "24000");
    Object value = row[column];
    // column is 0-based. Nulls, and requests for the column's own SQL type, return the stored
    // value; any other type is formatted to text and converted from it.
    if (value == null || dataType == setup.sqlTypes[column])
      return value;
    return TypeConverter.DEFAULT.convert(TypeConverter.DEFAULT.format(value), dataType, 0);
  }

  public int getColumnCount() {
    return columns.length;
  }

  /** A query changes no rows. */
  public int getRowsAffected() {
    return -1;
  }

  /** All rows come from the one ODBC cursor: there is no further page to watch. */
  public void addNextPageWatcher(INextPageWatcher watcher) {}
}
