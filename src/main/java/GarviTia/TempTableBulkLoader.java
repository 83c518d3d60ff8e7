/*
 * Loads rows into a target table by staging them in a temporary table and then merging or
 * upserting from it. transfer holds the connection lock throughout. It derives and resolves the
 * temp table name, creates the temp table either from the source result set's metadata or as a
 * copy of the destination, inserts the rows into it, merges into the target only when rows were
 * inserted, and finally tries to drop the temp table and close the statement. Each phase runs in
 * its own transaction, with the prior auto-commit setting restored. When the connection supplies a
 * bulk copy object, the overridden addBatchRow and flushBatch buffer rows and write them through
 * it instead of the prepared statement.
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
import java.util.Vector;

class TempTableBulkLoader extends TempTableBase {
   /**
    * Rows buffered for bulk copy, each a Vector of column values in the order of the values array;
    * the list is created on first use and emptied after every flush.
    */
   private Vector<Vector> pendingRows;

   public TempTableBulkLoader(ConnectionContext context, ILogger logger, int mode) {
      super(context, logger, mode);
   }

   /**
    * Returns the insert result, or an empty WriteResult when insertRows gave null; any failure is
    * logged and rethrown after cleanup. The columns and mapping arguments are used only when the
    * temp table is built from destination metadata.
    */
   @Override
   public WriteResult transfer(IResultSet rows, SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
      Object unused = null;
      PreparedStatement statement = null;
      SqlTable tempTable = null;

      WriteResult result;
      try {
         if (this.logger != null) {
            this.logger
               .log(
                  5,
                  Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                  "Begin to transfer rows into the table {0}.",
                  table.getFullName('[', ']')
               );
         }

         // All DDL and DML below is serialized on the connection lock, so concurrent transfers on
         // one connection do not interleave their temp-table steps.
         synchronized (this.connection.getLock()) {
            String suffix = options.tempTableSuffix;
            // A null or empty suffix falls back to a fixed default.
            if (StringUtils2.isNullOrEmpty(suffix)) {
               suffix = "cdata_d_temp";
            }

            // The schema is folded into the temp name, so same-named tables in different schemas
            // get different temp names: dbo.Orders with suffix tmp becomes dbo_Orders_tmp in
            // schema dbo, while Orders with no schema becomes Orders_tmp.
            if (StringUtils2.isNullOrEmpty(table.getSchema())) {
               tempTable = new SqlTable(table.getCatalog(), table.getSchema(), table.getName() + "_" + suffix);
            } else {
               tempTable = new SqlTable(table.getCatalog(), table.getSchema(), table.getSchema() + "_" + table.getName() + "_" + suffix);
            }

            // tempTable is already non-null here, so if resolution fails the finally block still
            // tries to drop the unresolved name and logs any drop failure.
            tempTable = this.connection.resolveTable(tempTable, true);
            // Source-metadata mode builds the temp table from the result set's columns and inserts
            // them one-to-one through an identity mapping; otherwise the temp table copies the
            // destination, and the caller's columns and mapping are used.
            if (options.useSourceMetadata) {
               ColumnInfo[] sourceColumns = TableBuilder.toColumnInfos(rows.getMetadata(), this.connection);
               boolean autoCommit = this.connection.getAutoCommit();

               try {
                  // The create and drop steps pass true as the second transaction argument and the
                  // insert and merge steps pass false; each rollback and auto-commit restore
                  // mirrors its begin.
                  TableBuilder.beginTransaction(this.connection, true, options.transactionMode, this.logger);
                  // Any existing table with this name is dropped first, so leftover staging data
                  // from an earlier run is discarded.
                  tempTable = this.recreateTempTable(tempTable, sourceColumns, options);
                  TableBuilder.commitTransaction(this.connection, true, options.transactionMode, this.logger);
               } catch (Exception e) {
                  TableBuilder.rollbackTransaction(this.connection, true, options.transactionMode, this.logger);
                  throw e;
               } finally {
                  TableBuilder.restoreAutoCommit(this.connection, autoCommit);
               }

               if (this.logger != null) {
                  this.logger
                     .log(
                        2,
                        Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                        "The temporary table {0} was created by source metadata. ",
                        tempTable.getFullName('[', ']')
                     );
               }

               statement = this.prepareInsert(tempTable, sourceColumns, this.identityMapping(sourceColumns), options);
               // The work uses a copy so the bulk batch size default does not alter the caller's
               // options; batchSize 10 with a negative bulkBatchSize gives 5000.
               WriteOptions insertOptions = options.copy();
               if (insertOptions.bulkBatchSize < 0) {
                  insertOptions.bulkBatchSize = insertOptions.batchSize * 500;
               }

               // A null bulk copy leaves rows on the prepared-statement path through the base
               // batching; otherwise addBatchRow and flushBatch route them to it.
               this.bulkCopy = this.connection.createBulkCopy(options);
               if (this.bulkCopy != null) {
                  this.bulkCopy.setTable(tempTable);
                  // flushBatch also uses these bulk copy columns to build its result set.
                  this.bulkCopy.setColumns(sourceColumns);
                  if (this.logger != null) {
                     this.logger
                        .log(
                           5,
                           Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                           "Use the BulkCopy mode to insert data to temporary table {0}",
                           this.bulkCopy.getTableName()
                        );
                  }
               }

               boolean insertAutoCommit = this.connection.getAutoCommit();

               try {
                  TableBuilder.beginTransaction(this.connection, false, options.transactionMode, this.logger);

                  try {
                     // endTableLoad runs in the inner finally, so the load is closed even when
                     // inserting fails and before the rollback in the outer catch.
                     this.connection.beginTableLoad(tempTable);
                     result = this.insertRows(statement, rows, sourceColumns, this.identityMapping(sourceColumns), insertOptions);
                  } finally {
                     this.connection.endTableLoad(tempTable);
                  }

                  TableBuilder.commitTransaction(this.connection, false, options.transactionMode, this.logger);
               } catch (Exception e) {
                  TableBuilder.rollbackTransaction(this.connection, false, options.transactionMode, this.logger);
                  throw e;
               } finally {
                  TableBuilder.restoreAutoCommit(this.connection, insertAutoCommit);
               }
            } else {
               boolean autoCommit = this.connection.getAutoCommit();

               try {
                  TableBuilder.beginTransaction(this.connection, true, options.transactionMode, this.logger);
                  // In this branch the temp table is modelled on the destination table rather than
                  // on the source.
                  tempTable = this.connection.createTempTableLike(table, tempTable, true, options);
                  TableBuilder.commitTransaction(this.connection, true, options.transactionMode, this.logger);
               } catch (Exception e) {
                  TableBuilder.rollbackTransaction(this.connection, true, options.transactionMode, this.logger);
                  throw e;
               } finally {
                  TableBuilder.restoreAutoCommit(this.connection, autoCommit);
               }

               if (this.logger != null) {
                  this.logger
                     .log(
                        2,
                        Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                        "The temporary table {0} was created by destination metadata. ",
                        tempTable.getFullName('[', ']')
                     );
               }

               // The caller's columns and mapping drive both the INSERT and the bulk copy columns
               // in this branch.
               statement = this.prepareInsert(tempTable, columns, mapping, options);
               WriteOptions insertOptions = options.copy();
               if (insertOptions.bulkBatchSize < 0) {
                  insertOptions.bulkBatchSize = insertOptions.batchSize * 500;
               }

               this.bulkCopy = this.connection.createBulkCopy(options);
               if (this.bulkCopy != null) {
                  this.bulkCopy.setTable(tempTable);
                  this.bulkCopy.setColumns(TableBuilder.mapColumns(columns, mapping));
                  if (this.logger != null) {
                     this.logger
                        .log(
                           5,
                           Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                           "Use the BulkCopy mode to insert data to temporary table {0}",
                           this.bulkCopy.getTableName()
                        );
                  }
               }

               boolean insertAutoCommit = this.connection.getAutoCommit();

               try {
                  TableBuilder.beginTransaction(this.connection, false, options.transactionMode, this.logger);

                  try {
                     this.connection.beginTableLoad(tempTable);
                     result = this.insertRows(statement, rows, columns, mapping, insertOptions);
                  } finally {
                     this.connection.endTableLoad(tempTable);
                  }

                  TableBuilder.commitTransaction(this.connection, false, options.transactionMode, this.logger);
               } catch (Exception e) {
                  TableBuilder.rollbackTransaction(this.connection, false, options.transactionMode, this.logger);
                  throw e;
               } finally {
                  TableBuilder.restoreAutoCommit(this.connection, insertAutoCommit);
               }
            }

            if (this.logger != null) {
               this.logger
                  .log(
                     5,
                     Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                     "{0} row(s) is inserted into the temporary table {1}",
                     result == null ? "0" : result.rowCount + "",
                     tempTable.getFullName('[', ']')
                  );
            }

            // Merging is skipped when the insert result is null or counts no rows, so an empty
            // source runs no merge statement.
            if (result != null && result.rowCount > 0) {
               boolean mergeAutoCommit = this.connection.getAutoCommit();

               try {
                  TableBuilder.beginTransaction(this.connection, false, options.transactionMode, this.logger);
                  this.mergeInto(tempTable, table, options);
                  TableBuilder.commitTransaction(this.connection, false, options.transactionMode, this.logger);
               } catch (Exception e) {
                  TableBuilder.rollbackTransaction(this.connection, false, options.transactionMode, this.logger);
                  throw e;
               } finally {
                  TableBuilder.restoreAutoCommit(this.connection, mergeAutoCommit);
               }

               if (this.logger != null) {
                  this.logger
                     .log(
                        5,
                        Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                        "Merge rows from table {0} to {1}",
                        tempTable.getFullName('[', ']'),
                        table.getFullName('[', ']')
                     );
               }
            } else if (this.logger != null) {
               this.logger
                  .log(
                     5,
                     Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                     "No changes found in source table. Skip merging rows."
                  );
            }
         }

         if (this.logger != null) {
            this.logger
               .log(
                  5,
                  Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                  "{0} row(s) is inserted/updated into the table {1}.",
                  result == null ? "0" : result.rowCount + "",
                  table.getFullName('[', ']')
               );
         }
      } catch (Exception e) {
         // The failure is logged before rethrowing, so the message is recorded while the caller
         // still receives the original exception.
         if (this.logger != null) {
            this.logger.log(5, Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"), "Unable to transfer rows. " + StringUtils2.getErrorMessage(e));
         }

         throw e;
      } finally {
         // The temp table is dropped whether the transfer succeeded or failed; a drop failure is
         // only logged, so it never replaces the original exception or the result.
         if (tempTable != null) {
            try {
               boolean dropAutoCommit = this.connection.getAutoCommit();

               try {
                  TableBuilder.beginTransaction(this.connection, true, options.transactionMode, this.logger);
                  TableBuilder.dropTable(this.connection, tempTable);
                  TableBuilder.commitTransaction(this.connection, true, options.transactionMode, this.logger);
               } catch (Exception e) {
                  TableBuilder.rollbackTransaction(this.connection, true, options.transactionMode, this.logger);
                  throw e;
               } finally {
                  TableBuilder.restoreAutoCommit(this.connection, dropAutoCommit);
               }

               if (this.logger != null) {
                  this.logger
                     .log(
                        5,
                        Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                        "The temporary table {0} is deleted.",
                        tempTable.getFullName('[', ']')
                     );
               }
            } catch (Exception e) {
               if (this.logger != null) {
                  this.logger
                     .log(
                        2,
                        Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                        "Unable to delete the temporary table: {0}. Error: {1}",
                        tempTable.getFullName('[', ']'),
                        StringUtils2.getErrorMessage(e)
                     );
               }
            }
         }

         // The statement is closed after the drop attempt, however the try exited.
         if (statement != null) {
            statement.close();
         }
      }

      // This point is reached only when the try completed normally; a null from insertRows becomes
      // an empty WriteResult.
      if (result == null) {
         result = new WriteResult();
      }

      return result;
   }

   @Override
   protected String buildInsertSql(SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
      SqlCollection insertColumns = new SqlCollection();

      for (int i = 0; i < columns.length; i++) {
         if (mapping[i] != -1) {
            insertColumns.add(
               new SqlGeneralColumn(
                  columns[mapping[i]].getColumnName(), new SqlValueExpression("@p" + (i + 1))
               )
            );
         }
      }

      SqlInsertStatement insert = new SqlInsertStatement(null);
      insert.setTable(table);
      insert.setColumns(insertColumns);
      return this.connection.toSql(insert);
   }

   /**
    * Without bulk copy this defers to the base batching. Otherwise the buffered rows are wrapped
    * as a result set over the bulk copy's columns, written in one call, counted into rowCount and
    * then cleared. With nothing buffered it returns an empty WriteResult and writes nothing.
    */
   @Override
   protected WriteResult flushBatch(PreparedStatement statement) throws Exception {
      if (this.bulkCopy == null) {
         return super.flushBatch(statement);
      } else {
         WriteResult result = new WriteResult();
         if (this.pendingRows != null && this.pendingRows.size() > 0) {
            IResultSet batch = new ResultSetBuilder(this.connection.dataProvider, null).setRows(this.bulkCopy.getColumns(), this.pendingRows).build();
            RowSetWrapper wrapper = new RowSetWrapper(batch, this.connection.dataProvider);
            this.bulkCopy.writeRows(wrapper);
            result.rowCount = this.pendingRows.size();
            this.pendingRows.clear();
         }

         return result;
      }
   }

   /**
    * In bulk copy mode each row's values are copied into a new Vector and buffered until
    * flushBatch.
    */
   @Override
   protected void addBatchRow(PreparedStatement statement, Object[] values, int[] types) throws Exception {
      if (this.bulkCopy == null) {
         super.addBatchRow(statement, values, types);
      } else {
         if (this.pendingRows == null) {
            this.pendingRows = new Vector();
         }

         Vector row = new Vector();

         for (int i = 0; i < values.length; i++) {
            row.add(values[i]);
         }

         this.pendingRows.add(row);
      }
   }

   /**
    * Applies the staged rows to the target through the connection: an upsert when
    * options.useUpsert is set, otherwise a merge.
    */
   protected void mergeInto(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
      if (options.useUpsert) {
         this.connection.upsertRows(source, target, options);
      } else {
         this.connection.mergeRows(source, target, options);
      }
   }

   /**
    * Drops any existing table with this name and then creates it with the given columns. A failure
    * while checking or dropping is logged and ignored, so creation is still attempted, while a
    * creation failure propagates to the caller's rollback. Table options are passed only when
    * includeTableOptions is set, otherwise an empty string. Returns the same table object.
    */
   private SqlTable recreateTempTable(SqlTable table, ColumnInfo[] columns, WriteOptions options) throws Exception {
      try {
         if (TableBuilder.tableExists(this.connection, table)) {
            TableBuilder.dropTable(this.connection, table);
         }

         if (this.logger != null) {
            this.logger
               .log(
                  5,
                  Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                  "The temporary table {0} was dropped.",
                  table.getFullName('[', ']')
               );
         }
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger
               .log(
                  2,
                  Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
                  "Unable to drop the temporary table {0}.",
                  table.getFullName('[', ']')
               );
         }
      }

      TableBuilder.createTable(this.connection, table, columns, options.includeTableOptions ? this.connection.getTableOptions(false) : "", null, options);
      if (this.logger != null) {
         this.logger
            .log(
               5,
               Messages2.DEFAULT.forConnection(this.connection.getConnectionId()).withTag("[Temporary Table Mode]"),
               "The temporary table {0} was created.",
               table.getFullName('[', ']')
            );
      }

      return table;
   }

   private Integer[] identityMapping(ColumnInfo[] columns) {
      Integer[] mapping = new Integer[columns.length];

      for (int i = 0; i < columns.length; i++) {
         mapping[i] = i;
      }

      return mapping;
   }
}
