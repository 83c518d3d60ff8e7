/*
 * Wraps one BulkDataAccess, created with the store and returned by both getters, so rows staged as
 * temp tables and bulk reads see the same tables.
 */
package GarviTia;

import cdata.sql.IDataAccess;

/**
 * The memory tables of one connection: the batch manager stages rows in them through the
 * TempTableManager, and bulk rows reach them as a data access.
 */
public class MemoryStore {
  private final BulkDataAccess tables = new BulkDataAccess();

  public TempTableManager getTempTableManager() {
    return tables;
  }

  public IDataAccess getDataAccess() {
    return tables;
  }
}
