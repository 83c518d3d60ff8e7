/*
 * Adds nothing to TempTableBase; the constructor passes its arguments through unchanged.
 */
package GarviTia;

import cdata.sql.ILogger;

/** Inserts every row (a new or emptied table, or one without keys): the plain batch loop of TempTableBase. */
class InsertOnlyTransfer extends TempTableBase {
  public InsertOnlyTransfer(ConnectionContext connection, ILogger logger, int mode) {
    super(connection, logger, mode);
  }
}
