/*
 * Answers every ResultSetMetaData query by checking the 1-based index and reading the matching
 * slot of a parallel array. The arrays and columnCount are filled by the subclass's initColumns,
 * which the constructor calls when descriptors are supplied. Labels come from a separate array
 * when one was given. Signedness is derived from the SQL type, while searchability and definite
 * writability are fixed answers.
 */
package GarviTia;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * ResultSetMetaData over parallel arrays that a subclass fills in initColumns. Column indexes are
 * 1-based, as in JDBC. sqlTypes hold java.sql.Types codes, driverTypes the ODBC C types the
 * columns are read in.
 */
abstract class ColumnSetupBase implements ResultSetMetaData {
  protected boolean initialized;
  protected int columnCount;
  protected int[] sqlTypes, driverTypes, columnSizes, precisions, scales, nullabilities, displaySizes;
  protected String[] columnNames, tableNames, schemaNames, catalogNames, typeNames, classNames;
  protected boolean[] autoIncrement, caseSensitive, readOnly, currency;
  private final wCallCallback typeContext;
  private final String[] labels;

  /**
   * The type context (the owner of the statement handle) decides how text is read; labels, when
   * given, are the column labels, else the names are. Non-null descriptors describe the columns
   * at once.
   */
  protected ColumnSetupBase(wCallCallback typeContext, ColumnDescriptor[] descriptors, String[] labels)
      throws SQLException {
    this.typeContext = typeContext;
    this.labels = labels;
    if (descriptors != null)
      initColumns(descriptors);
  }

  abstract void initColumns(ColumnDescriptor[] descriptors) throws SQLException;

  wCallCallback getTypeContext() {
    return typeContext;
  }

  private int at(int column) throws SQLException {
    // Any index outside 1..columnCount throws SQLException with SQLState 07009. For example,
    // column 0 and columnCount+1 both fail and column 1 maps to slot 0; with columnCount 0 every
    // index fails.
    if (column < 1 || column > columnCount)
      throw new SQLException("Column index out of range: " + column, "07009");
    return column - 1;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    return autoIncrement[at(column)];
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return caseSensitive[at(column)];
  }

  public boolean isSearchable(int column) throws SQLException {
    // The index is still checked, so an out-of-range column throws even though the answer is
    // constant.
    at(column);
    return true;
  }

  public boolean isCurrency(int column) throws SQLException {
    return currency[at(column)];
  }

  public int isNullable(int column) throws SQLException {
    return nullabilities[at(column)];
  }

  public boolean isSigned(int column) throws SQLException {
    // Integer, floating-point and decimal types count as signed; everything else, including
    // character and date types, reports unsigned.
    switch (sqlTypes[at(column)]) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
      case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
        return true;
      default:
        return false;
    }
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    return displaySizes[at(column)];
  }

  public String getColumnLabel(int column) throws SQLException {
    // Both arrays go through the same range check, so labels must have at least columnCount
    // entries.
    return labels != null ? labels[at(column)] : columnNames[at(column)];
  }

  public String getColumnName(int column) throws SQLException {
    return columnNames[at(column)];
  }

  public String getSchemaName(int column) throws SQLException {
    return schemaNames[at(column)];
  }

  public int getPrecision(int column) throws SQLException {
    return precisions[at(column)];
  }

  public int getScale(int column) throws SQLException {
    return scales[at(column)];
  }

  public String getTableName(int column) throws SQLException {
    return tableNames[at(column)];
  }

  public String getCatalogName(int column) throws SQLException {
    return catalogNames[at(column)];
  }

  public int getColumnType(int column) throws SQLException {
    return sqlTypes[at(column)];
  }

  public String getColumnTypeName(int column) throws SQLException {
    return typeNames[at(column)];
  }

  public boolean isReadOnly(int column) throws SQLException {
    return readOnly[at(column)];
  }

  public boolean isWritable(int column) throws SQLException {
    // isWritable is the negation of readOnly, while isDefinitelyWritable is always false.
    return !readOnly[at(column)];
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return false;
  }

  public String getColumnClassName(int column) throws SQLException {
    return classNames[at(column)];
  }

  public <T> T unwrap(Class<T> type) throws SQLException {
    // Unwraps only to types this object already is; nothing is delegated.
    if (type.isInstance(this))
      return type.cast(this);
    throw new SQLException("Not a wrapper for " + type.getName());
  }

  public boolean isWrapperFor(Class<?> type) {
    return type.isInstance(this);
  }
}
