/*
 * Runs a CACHE statement in three steps. The SELECT is executed through the connection's data
 * access, and its column metadata is marked with the keys of the SELECT's table. The rows are then
 * handed to a CacheTableReplicator, which writes them into the cache database. The query result
 * stays open only while the replicator reads it and is closed in every case.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

/**
 * The CACHE statement, CACHE [cache table] SELECT ...: the SELECT runs through the connection's
 * data access and a CacheTableReplicator writes its rows into the cache table (the SELECT's table
 * when the statement names none) of the cache database. The table is created the first time,
 * keyed like the SELECT's table; later, columns new at the source are added and widened ones
 * altered, rows with a key the table has are updated and the others inserted. The result counts
 * the rows written.
 */
public class TempTableCommand extends PreparedCommand {
  /** The working table of the write: its name ends in tableName (absent: cdata_d_temp). */
  public final Target target = new Target();

  public static class Target {
    public String tableName;
  }

  @Override
  protected IResultSet executeInternal() throws Exception {
    SqlCacheStatement cache = (SqlCacheStatement) parser.getStatement();
    SqlSelectStatement select = cache.getCacheStatement();
    // A CACHE statement without its own table writes into a table named like the SELECT's.
    SqlTable table = cache.getTable() != null ? cache.getTable() : select.getTable();
    ConnectionContext cacheDatabase = (ConnectionContext) context.getDataAccess(false);
    WriteOptions options = new WriteOptions();
    options.modes = 2;
    options.flags = 2 | 16 | 32;
    options.transferLevel = 2;
    options.useTransaction = options.transactionMode = true;
    options.tempTableSuffix = target.tableName;
    // The query runs through getDataAccess(), while cacheDatabase, taken from
    // context.getDataAccess(false), is only the write side.
    IResultSet rows = getDataAccess().executeQuery(new SQLQuery(new SqlParser(select), 1), parameters, 0);
    try {
      SqlTable from = select.getTable();
      // Keys are looked up on the SELECT's own table, not the cache table, so the written table is
      // keyed like the source even under another name.
      ColumnInfo[] columns = context.markKeys(rows.getMetadata(), from.getCatalog(), from.getSchema(), from.getName());
      // Only the metadata is replaced; rows still come from the query result, so the replicator
      // reads the source rows with the key marks attached.
      IResultSet source = new RowSetWrapper(rows, null) {
        @Override
        public ColumnInfo[] getMetadata() {
          return columns;
        }
      };
      return new UpdateResult(new CacheTableReplicator(cacheDatabase, context.getLogger(), 0).replicateRows(source, table, options).rowCount);
    } finally {
      rows.close();
    }
  }
}
