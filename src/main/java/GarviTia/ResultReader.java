package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import java.util.Locale;

/**
 * Reads a result row by row by column name (ignoring case); a column the result lacks, or a
 * null value, reads as the default. The result is closed once its last row has been read.
 */
public class ResultReader {
  private final IResultSet rows;
  private String[] names;

  public ResultReader(IResultSet rows) {
    this.rows = rows;
  }

  public boolean next() throws Exception {
    if (rows.next())
      return true;
    close();
    return false;
  }

  public void close() throws Exception {
    rows.close();
  }

  private Object value(String name) throws Exception {
    if (names == null) {
      ColumnInfo[] columns = rows.getMetadata();
      names = new String[columns.length];
      for (int i = 0; i < columns.length; i++)
        names[i] = columns[i].getColumnName().toUpperCase(Locale.ROOT);
    }
    for (int i = 0; i < names.length; i++)
      if (names[i].equals(name.toUpperCase(Locale.ROOT)))
        return rows.getValue(i);
    return null;
  }

  public String getString(String name) throws Exception {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) throws Exception {
    Object value = value(name);
    return value == null ? defaultValue : value.toString();
  }

  public int getInt(String name) throws Exception {
    return getInt(name, 0);
  }

  public int getInt(String name, int defaultValue) throws Exception {
    Object value = value(name);
    return value instanceof Number ? ((Number) value).intValue() : StringUtils2.toInt(value == null ? null : value.toString(), defaultValue);
  }

  /** true, yes, 1 (and a true Boolean) read as true. */
  public boolean getBoolean(String name) throws Exception {
    Object value = value(name);
    return value instanceof Number ? ((Number) value).intValue() != 0 : StringUtils2.toBoolean(value == null ? null : value.toString(), false);
  }
}
