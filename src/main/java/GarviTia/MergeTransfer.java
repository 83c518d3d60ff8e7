/*
 * Adds nothing to TempTableBulkLoader; the connection, logger and mode go straight to its
 * constructor.
 */
package GarviTia;

import cdata.sql.ILogger;

/** Merges the rows into a keyed table being replicated: loaded into a temporary table, then merged by key. */
class MergeTransfer extends TempTableBulkLoader {
  public MergeTransfer(ConnectionContext connection, ILogger logger, int mode) {
    super(connection, logger, mode);
  }
}
