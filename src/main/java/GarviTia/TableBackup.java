/*
 * Base for cache-table backups: subclasses make and restore the copy, while release removes it
 * inside a DDL transaction. backupOf gives every step the same name for the copy.
 */
package GarviTia;

import cdata.sql.ILogger;
import cdata.sql.SqlTable;

/**
 * A safety copy of a cache table, taken before the table is emptied or dropped: restore puts the
 * table back as it was when a write fails, release drops the copy when the write succeeded. The
 * copy is the table of the same name with the suffix _cdata_backup.
 */
public abstract class TableBackup {
  protected final ConnectionContext connection;
  protected final boolean useTransaction;
  protected final ILogger logger;

  protected TableBackup(ConnectionContext connection, boolean useTransaction, ILogger logger) {
    this.connection = connection;
    this.useTransaction = useTransaction;
    this.logger = logger;
  }

  public abstract void backup(SqlTable table) throws Exception;

  public abstract void restore(SqlTable table) throws Exception;

  public void release(SqlTable table) throws Exception {
    TableBuilder.inTransaction(connection, true, useTransaction, logger, () -> {
      // The existence check lets release run when no copy was made, doing nothing.
      if (TableBuilder.tableExists(connection, backupOf(table)))
        TableBuilder.dropTable(connection, backupOf(table));
    });
  }

  protected static SqlTable backupOf(SqlTable table) {
    // The copy keeps the catalog and schema: orders becomes orders_cdata_backup.
    return new SqlTable(table.getCatalog(), table.getSchema(), table.getName() + "_cdata_backup");
  }
}
