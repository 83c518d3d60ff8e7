/*
 * Holds a row's values in the array it is given, alongside a parallel flag array that setValue
 * sets and isModified reads.
 */
package GarviTia;

/**
 * The values of one row of a result set, 0-based, each marked when it was set since the buffer
 * was made (a pending change of an updatable result set).
 */
public class RowBuffer {
  private final Object[] values;
  private final boolean[] modified;

  /** The row at a position of its result (null for the insert row), with its values. */
  public RowBuffer(Object position, Object[] values) {
    // The array is kept, not copied, so setValue writes into the caller's array.
    this.values = values;
    // All flags start false, and nothing here clears them.
    this.modified = new boolean[values.length];
  }

  public void setValue(int index, Object value) {
    values[index] = value;
    modified[index] = true;
  }

  /** The value as the java.sql.Types code asks (-99: as it is held). */
  public Object getValue(int index, int sqlType) throws Exception {
    Object value = values[index];
    // A non-null value asked for a type is first turned into text by format, then converted from
    // that text.
    return value == null || sqlType == -99 ? value : TypeConverter.DEFAULT.convert(TypeConverter.DEFAULT.format(value), sqlType, 0);
  }

  public boolean isModified(int index) {
    return modified[index];
  }
}
