/*
 * Walks the rows list of a MemoryTable by index, reading values through MemoryTable.valueAt.
 * readInto hands a value out in chunks and keeps a byte offset per column for the current row.
 * Offsets reset whenever the cursor moves or the reader closes.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A forward cursor over the rows of a memory table, as a RowReader and as a StreamReader. It
 * starts before the first row; isOpen, like next, moves to the following row and tells whether
 * there is one. BulkStreamReader is another name of this class.
 */
public class MemoryTableReader extends StreamReader implements RowReader {
  private final MemoryTable table;
  /**
   * Starts at -1 so the first isOpen moves to row 0.
   */
  private int position = -1;
  private List<?> row;
  /** Bytes of each column of the current row that readInto has handed out. */
  private int[] readOffsets;

  public MemoryTableReader(MemoryTable table) {
    this.table = table;
  }

  @Override
  public boolean isOpen() {
    // Every call advances, so using isOpen only to test the state also moves the cursor.
    position++;
    return moveTo(position < table.rows.size() ? table.rows.get(position) : null);
  }

  /** Makes row the current row; null ends the rows. */
  protected boolean moveTo(List<?> row) {
    this.row = row;
    // Offsets restart at zero for each row, with one slot per column.
    this.readOffsets = new int[getCount()];
    return row != null;
  }

  @Override
  public boolean next() {
    return isOpen();
  }

  @Override
  public String[] getNames() {
    String[] names = new String[getCount()];
    for (int i = 0; i < names.length; i++) {
      // With no columns, getCount is 0 and getColumns, which would return null, is never reached.
      names[i] = table.getColumns()[i].getColumnName();
    }
    return names;
  }

  /** The text of each value of the current row. */
  @Override
  public String[] getValues() {
    String[] values = new String[getCount()];
    for (int i = 0; i < values.length; i++) {
      // A short row or an explicit NULL gives null at that position.
      values[i] = getStringAt(i);
    }
    return values;
  }

  @Override
  public int findIndex(String name) {
    return table.getColumnIndex(name);
  }

  @Override
  public int getColumnIndex(String name) {
    return findIndex(name);
  }

  @Override
  public int getCount() {
    return table.getColumnCount();
  }

  @Override
  public boolean isNullAt(int i) {
    return MemoryTable.valueAt(row, i) == null;
  }

  @Override
  public String getStringAt(int i) {
    Object value = MemoryTable.valueAt(row, i);
    // Before the first row and after close, row is null, so every column reads as null.
    return value == null ? null : value.toString();
  }

  @Override
  public String getString(int index) {
    return getStringAt(index);
  }

  /**
   * Reads the next bytes of the value at outIndex (a stream, bytes, or the UTF-8 of its text),
   * continuing where the last read of that value stopped; -1 when none are left or it is null.
   */
  @Override
  public int readInto(int outIndex, byte[] outBuf, int outOff, int maxLength) throws SqlException {
    Object value = MemoryTable.valueAt(row, outIndex);
    // Streams are read directly with no offset kept, and their own end returns -1.
    if (value instanceof InputStream) {
      try {
        return ((InputStream) value).read(outBuf, outOff, maxLength);
      } catch (IOException e) {
        throw new SqlException("StreamReader", StringUtils2.getMessage(e), e);
      }
    }
    // This check comes before readOffsets is touched, so an index past the columns gives -1
    // instead of an exception.
    if (value == null) {
      return -1;
    }
    byte[] bytes = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
    // Text is encoded again on each call. For "héllo" (6 UTF-8 bytes) with maxLength 4, the calls
    // return 4, then 2, then -1; maxLength 0 returns -1 at once.
    int count = Math.min(maxLength, bytes.length - readOffsets[outIndex]);
    if (count <= 0) {
      return -1;
    }
    System.arraycopy(bytes, readOffsets[outIndex], outBuf, outOff, count);
    readOffsets[outIndex] += count;
    return count;
  }

  @Override
  public void close() throws SqlException {
    // Clears the current row and its offsets; the table and position are untouched.
    moveTo(null);
  }
}
