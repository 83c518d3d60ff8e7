/*
 * Presents a live result set through the MemoryTableReader interface. The constructor copies the
 * result's column metadata into an empty MemoryTable, and each isOpen call pulls the next result
 * row into the reader. close releases the reader first, then the result, then the statement.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import java.util.Arrays;

/**
 * A StreamReader over the rows of a statement's result. It owns both and closes them.
 */
public class StatementReader extends MemoryTableReader {
  private final IDataStatement statement;
  private final IResultSet result;

  public StatementReader(IDataStatement statement, IResultSet result) throws Exception {
    // columnsOf is static because nothing of this instance may be used before super returns; the
    // fields are set only after that.
    super(columnsOf(result));
    this.statement = statement;
    this.result = result;
  }

  private static MemoryTable columnsOf(IResultSet result) throws Exception {
    MemoryTable columns = new MemoryTable(null);
    for (ColumnInfo column : result.getMetadata()) {
      columns.addColumn(column);
    }
    return columns;
  }

  /** Fetches the next row of the result. */
  @Override
  public boolean isOpen() {
    try {
      // After the last row, moveTo(null) marks the end of the data.
      if (!result.next()) {
        return moveTo(null);
      }
      Object[] values = new Object[getCount()];
      for (int i = 0; i < values.length; i++) {
        // Values are read by 0-based column position, one for each column taken from the metadata.
        values[i] = result.getValue(i);
      }
      return moveTo(Arrays.asList(values));
    } catch (Exception e) {
      // isOpen cannot throw checked exceptions, so each failure is wrapped in the unchecked
      // DecodeException.
      throw new DecodeException(e);
    }
  }

  @Override
  public void close() throws SqlException {
    super.close();
    try {
      // The result is closed before the statement that produced it.
      result.close();
      statement.close();
    } catch (Exception e) {
      throw new SqlException("StreamReader", StringUtils2.getMessage(e), e);
    }
  }
}
