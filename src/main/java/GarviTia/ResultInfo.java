package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of the connection's last write, from which the LastResultInfo table is filled: the
 * affected rows, and one entry per row the source returned (one empty entry when it returned
 * only a count). Its columns are those of the LastResultInfo table. Not cdata.sql.ResultInfo,
 * the evaluation verdict.
 */
public class ResultInfo {
  private final ConnectionContext2 connection;
  private final List<MimeEntry> entries = new ArrayList<MimeEntry>();
  private int affectedRows;

  public ResultInfo(ConnectionContext2 connection) {
    this.connection = connection;
  }

  /**
   * Reads the rows of the result; the caller still reads its count and closes it. A row the source
   * returned for the write reports the key of the row it added: its first value becomes the
   * connection's last generated key, which is null after a write the source reported no key for.
   */
  public void record(SqlTable table, SqlParser parser, IResultSet result) throws Exception {
    entries.clear();
    connection.setLastGeneratedKey(null);
    affectedRows = result.getRowsAffected();
    ColumnInfo[] columns = result.getMetadata();
    if (columns == null || columns.length == 0) {
      entries.add(new MimeEntry());
      return;
    }
    while (result.next()) {
      MimeEntry entry = new MimeEntry();
      for (int i = 0; i < columns.length; i++) {
        Object value = result.getValue(i);
        entry.set(columns[i].getColumnName(), value == null ? null : value.toString());
        if (i == 0)
          connection.setLastGeneratedKey(value);
      }
      entries.add(entry);
    }
  }

  public List<MimeEntry> getEntries() {
    return entries;
  }

  public int getAffectedRows() {
    return affectedRows;
  }

  public List<ColumnInfo> getColumns() {
    return connection.getBulkRows().getResultInfoColumns();
  }
}
