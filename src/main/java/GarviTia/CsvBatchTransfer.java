/*
 * Adds no behaviour of its own; the constructor forwards connection, logger and mode unchanged, so
 * all the work is TempTableBase's.
 */
package GarviTia;

import cdata.sql.ILogger;

/**
 * The bulk transfer (mode 4) of a table kept without history. A destination with a load of its own
 * (BulkCopy, a CSV load) is used by the temporary-table writers; here the rows go in the batches
 * of TempTableBase.
 */
class CsvBatchTransfer extends TempTableBase {
  public CsvBatchTransfer(ConnectionContext connection, ILogger logger, int mode) {
    super(connection, logger, mode);
  }
}
