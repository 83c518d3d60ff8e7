/*
 * Saves a table by renaming it to its backup name and undoes this by renaming it back. Each step
 * runs inside TableBuilder.inTransaction, using the connection, transaction flag and logger that
 * TableBackup holds.
 */
package GarviTia;

import cdata.sql.ILogger;
import cdata.sql.SqlTable;

/** Backs a table up before it is dropped: the table is renamed to its backup, and renamed back on restore. */
public class DropTableBackup extends TableBackup {
  public DropTableBackup(ConnectionContext connection, boolean useTransaction, ILogger logger) {
    super(connection, useTransaction, logger);
  }

  public void backup(SqlTable table) throws Exception {
    TableBuilder.inTransaction(connection, true, useTransaction, logger, () -> TableBuilder.renameTable(connection, table, backupOf(table)));
  }

  /** The table written since the backup is dropped. */
  public void restore(SqlTable table) throws Exception {
    TableBuilder.inTransaction(connection, true, useTransaction, logger, () -> {
      // Any table now at the original name is dropped first, so the backup can take that name
      // back. When there is no such table, the drop is skipped.
      if (TableBuilder.tableExists(connection, table))
        TableBuilder.dropTable(connection, table);
      TableBuilder.renameTable(connection, backupOf(table), table);
    });
  }
}
