/*
 * Copies a table's rows into a backup table made like it. On restore it empties the table, copies
 * the backup back and drops it; each of the two methods runs inside TableBuilder.inTransaction.
 */
package GarviTia;

import cdata.sql.ILogger;
import cdata.sql.SqlTable;

/** Backs a table up before it is emptied: its rows are copied to the backup, and copied back on restore. */
public class TruncateTableBackup extends TableBackup {
  public TruncateTableBackup(ConnectionContext connection, boolean useTransaction, ILogger logger) {
    super(connection, useTransaction, logger);
  }

  public void backup(SqlTable table) throws Exception {
    TableBuilder.inTransaction(connection, true, useTransaction, logger, () -> {
      connection.createTempTableLike(table, backupOf(table), true, new WriteOptions());
      TableBuilder.copyRows(connection, table, backupOf(table));
    });
  }

  /** The rows written since the backup are deleted; the backup is dropped. */
  public void restore(SqlTable table) throws Exception {
    TableBuilder.inTransaction(connection, true, useTransaction, logger, () -> {
      // Emptying first keeps the restored rows from being added to the rows already there.
      TableBuilder.truncate(connection, table);
      TableBuilder.copyRows(connection, backupOf(table), table);
      // The backup is dropped last, so a copy that throws leaves it in place.
      TableBuilder.dropTable(connection, backupOf(table));
    });
  }
}
