/*
 * Drives a JDBC batch insert. The public insertRows prepares the statement from buildInsertSql and
 * runs the protected insertRows loop inside TableBuilder.inTransaction, between beginTableWrite
 * and endTableWrite. The loop copies the mapped values, holds back repeated keys, binds through
 * addBatchRow and flushes through flushBatch, which calls executeBatch. transfer,
 * createInsertStatement and transferRows only delegate, so each step can be overridden on its own.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The base of the writers that move the rows of a source result into a destination table: one
 * statement (buildInsertSql) prepared on the destination's JDBC connection, the values of the
 * mapped columns of each row added to its batch (addBatchRow), a batch run (flushBatch) every
 * batchSize rows (bulkBatchSize with a bulk copy; 0 or less: one batch at the end). The mapping
 * gives for each source column the index of its destination column, or -1.
 *
 * A row whose key (the values of the key columns among the written ones) came before in the same
 * write is held back (getDuplicateRows, the last row of each key), so no batch writes a key twice;
 * the owner writes those rows afterwards.
 */
public abstract class TempTableBase {
  protected final ConnectionContext connection;
  protected final ILogger logger;
  protected final TableCreator tableCreator;
  /** The destination's own bulk load, set by the writers that use one; null: batches. */
  protected BulkCopy bulkCopy;
  /**
   * Keyed by the key values as a List, which compares element by element; put replaces, so only
   * the last held-back row per key survives.
   */
  private final HashMap<List<Object>, Object[]> duplicateRows = new HashMap<>();

  /** The mode is the owner's transfer mode; these writers take their sizes from the options. */
  protected TempTableBase(ConnectionContext connection, ILogger logger, int mode) {
    // mode is accepted but not stored.
    this.connection = connection;
    this.logger = logger;
    this.tableCreator = new TableCreator(connection);
  }

  /** The replicator the writer works for; these writers need nothing from it. */
  public void setOwner(TableReplicator owner) {}

  public HashMap<List<Object>, Object[]> getDuplicateRows() {
    return duplicateRows;
  }

  public WriteResult transfer(IResultSet rows, SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    return insertRows(rows, table, columns, mapping, options);
  }

  /** Writes the rows straight into the table, in one transaction with transactionMode. */
  public WriteResult insertRows(IResultSet rows, SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    // A one-element array, because the lambda can assign only through an effectively final
    // reference.
    WriteResult[] result = new WriteResult[1];
    // The statement is closed after the transaction call returns, whether it succeeded or threw.
    try (PreparedStatement statement = prepareInsert(table, columns, mapping, options)) {
      TableBuilder.inTransaction(connection, false, options.transactionMode, logger, () -> {
        connection.beginTableWrite(table);
        try {
          result[0] = insertRows(statement, rows, columns, mapping, options);
        } finally {
          // In finally, so every beginTableWrite is paired with endTableWrite even when the loop
          // fails.
          connection.endTableWrite(table);
        }
      });
    }
    return result[0];
  }

  /** INSERT INTO table (the mapped columns) VALUES (a marker each, in source order). */
  protected String buildInsertSql(SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    SqlCollection insertColumns = new SqlCollection();
    for (int i = 0; i < mapping.length; i++)
      if (mapping[i] != -1)
        insertColumns.add(new SqlGeneralColumn(columns[mapping[i]].getColumnName(), new SqlValueExpression("@p" + (i + 1))));
    SqlInsertStatement insert = new SqlInsertStatement(null);
    insert.setTable(table);
    insert.setColumns(insertColumns);
    return connection.buildSql(insert);
  }

  protected PreparedStatement prepareInsert(SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    return connection.jdbc.prepareStatement(buildInsertSql(table, columns, mapping, options));
  }

  protected PreparedStatement createInsertStatement(SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    return prepareInsert(table, columns, mapping, options);
  }

  /** The batch loop; the result counts the rows written. */
  protected WriteResult insertRows(PreparedStatement statement, IResultSet rows, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    // The written columns follow the source order of the mapped columns, which is also the order
    // of the markers and of the bound values.
    ColumnInfo[] written = TableBuilder.mapColumns(columns, mapping);
    int[] types = new int[written.length];
    List<Integer> keys = keyIndexes(written, options);
    for (int i = 0; i < written.length; i++)
      types[i] = written[i].getDataType();
    // With size 100 and 250 rows, batches run at rows 100 and 200 and a final batch of 50 runs
    // after the loop. A size of 0 or less never equals pending, so everything runs in that final
    // batch.
    int size = bulkCopy != null ? options.bulkBatchSize : options.batchSize, pending = 0;
    Set<List<Object>> seen = new HashSet<>();
    WriteResult result = new WriteResult();
    while (rows.next()) {
      Object[] values = new Object[written.length];
      // n counts only mapped columns, so values[n] lines up with parameter n + 1 of the insert.
      for (int i = 0, n = 0; i < mapping.length; i++)
        if (mapping[i] != -1)
          values[n++] = rows.getValue(i);
      if (!keys.isEmpty()) {
        List<Object> key = new ArrayList<>();
        for (int k : keys)
          key.add(values[k]);
        // With keys A, B, A, A, rows 1 and 2 are batched; rows 3 and 4 are held, and row 4
        // replaces row 3 in duplicateRows.
        if (!seen.add(key)) {
          duplicateRows.put(key, values);
          continue;
        }
      }
      addBatchRow(statement, values, types);
      if (++pending == size) {
        result.rowCount += flushBatch(statement).rowCount;
        pending = 0;
      }
    }
    // Sends the rows left over after the last full batch.
    if (pending > 0)
      result.rowCount += flushBatch(statement).rowCount;
    return result;
  }

  protected WriteResult transferRows(PreparedStatement statement, IResultSet rows, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    return insertRows(statement, rows, columns, mapping, options);
  }

  /** The positions of the key columns: the columns' keys, else the options' keyColumns. */
  protected static List<Integer> keyIndexes(ColumnInfo[] columns, WriteOptions options) {
    List<Integer> keys = new ArrayList<>();
    for (int i = 0; i < columns.length; i++)
      if (columns[i].getIsKey())
        keys.add(i);
    // The options' keyColumns are consulted only when no column is flagged as a key.
    for (int i = 0; keys.isEmpty() && i < columns.length; i++)
      if (StringUtils2.contains(options.keyColumns, columns[i].getColumnName()))
        keys.add(i);
    return keys;
  }

  /** Binds the values, nulls with the column's type, and adds them to the batch. */
  protected void addBatchRow(PreparedStatement statement, Object[] values, int[] types) throws Exception {
    // JDBC parameters are numbered from 1; setNull needs the column's data type, which is why
    // insertRows passes the types array.
    for (int i = 0; i < values.length; i++)
      if (values[i] == null)
        statement.setNull(i + 1, types[i]);
      else
        statement.setObject(i + 1, values[i]);
    statement.addBatch();
  }

  protected WriteResult flushBatch(PreparedStatement statement) throws Exception {
    return executeBatch(statement);
  }

  /** Runs the batch; the rows it holds count as written. */
  protected WriteResult executeBatch(PreparedStatement statement) throws Exception {
    WriteResult result = new WriteResult();
    // Counts the entries in the returned update-count array, one per batched row, not the rows the
    // database reports as changed.
    result.rowCount = statement.executeBatch().length;
    return result;
  }
}
