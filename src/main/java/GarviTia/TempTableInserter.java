/*
 * Inserts rows from a result set into a target table by way of a staging table. insertRows creates
 * the staging table, fills it through the inherited row transfer, then copies its rows into the
 * target or renames it to the target, and finally drops it. The addBatchRow and executeBatch
 * overrides replace the base batching when the connection supplies a bulk copy object: rows are
 * buffered in pendingRows and each batch is written in one bulk call. Each phase runs under the
 * connection lock, in its own transaction, with autocommit restored afterwards.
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

class TempTableInserter extends TempTableBase {

	public TempTableInserter(ConnectionContext connection, ILogger logger, int batchSize) {
		super(connection, logger, batchSize);
	}

	// Rows are first written into a temporary table, which is then moved or copied into the target table.
	@Override
	public WriteResult insertRows(IResultSet rs, SqlTable targetTable, ColumnInfo[] targetColumns, Integer[] columnMapping, WriteOptions writingOptions)
			throws Exception {
		PreparedStatement pstmt = null;

		// Example: target "Orders" in schema "dbo" with the default suffix gives a staging table
		// "dbo_Orders_cdata_d_temp" in the same catalog and schema; with no schema it is
		// "Orders_cdata_d_temp".
		String suffix = writingOptions.tempTableSuffix;
		if (StringUtils2.isNullOrEmpty(suffix))
			suffix = "cdata_d_temp";

		WriteResult result = null;
		SqlTable tmpTable = null;
		if (StringUtils2.isNullOrEmpty(targetTable.getSchema()))
			tmpTable = new SqlTable(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName() + "_" + suffix);
		else
			tmpTable = new SqlTable(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getSchema() + "_" + targetTable.getName() + "_" + suffix);

		try {
			if (logger != null)
				logger.log(5, Messages2.instance.forContext(connection.getLogContext()).category("[Insert Temporary Table Mode]"), "Begin to transfer rows into the table {0}.",
						targetTable.getFullName('[', ']'));

			// The lock is held across all three phases, so other code synchronising on the same
			// lock cannot run statements between staging, filling and moving.
			synchronized (connection.getLock()) {
				boolean oldState = connection.getAutoCommit();
				try {
					// Phase one drops any leftover staging table and creates it fresh; on failure
					// the transaction is rolled back and the error rethrown, and autocommit is
					// restored either way.
					TableBuilder.beginTransaction(connection, true, writingOptions.transactionMode, logger);
					tmpTable = prepareTempTable(tmpTable, targetColumns, true, writingOptions);
					TableBuilder.commitTransaction(connection, true, writingOptions.transactionMode, logger);
				} catch (Exception ex) {
					TableBuilder.rollbackTransaction(connection, true, writingOptions.transactionMode, logger);
					throw ex;
				} finally {
					TableBuilder.restoreAutoCommit(connection, oldState);
				}

				pstmt = createInsertStatement(tmpTable, targetColumns, columnMapping, writingOptions);
				// The copy lets the batch size be clamped for the row transfer without changing
				// the caller's options; a negative size becomes 0.
				WriteOptions dmlWriteOptions = writingOptions.copy();
				if (dmlWriteOptions.batchSize < 0)
					dmlWriteOptions.batchSize = 0;
				// The bulk copy field is reassigned on every call; when it is null, addBatchRow
				// and executeBatch fall back to the prepared statement built above.
				bulkCopy = connection.createBulkCopy(writingOptions);
				if (bulkCopy != null) {
					bulkCopy.setDestinationTable(tmpTable);
					bulkCopy.setColumnMappings(TableBuilder.buildColumnMappings(targetColumns, columnMapping));
					if (this.logger != null) {
						this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"),
								"Use the BulkCopy mode to insert data to temporary table {0}", bulkCopy.getDestinationName());
					}
				}
				oldState = connection.getAutoCommit();
				try {
					TableBuilder.beginTransaction(connection, false, writingOptions.transactionMode, logger);
					try {
						// endTableWrite sits in finally, so the write bracket on the staging table
						// is closed even when the transfer throws, before the rollback runs.
						connection.beginTableWrite(tmpTable);
						result = transferRows(pstmt, rs, targetColumns, columnMapping, dmlWriteOptions);
					} finally {
						connection.endTableWrite(tmpTable);
					}
					TableBuilder.commitTransaction(connection, false, writingOptions.transactionMode, logger);
				} catch (Exception ex) {
					TableBuilder.rollbackTransaction(connection, false, writingOptions.transactionMode, logger);
					throw ex;
				} finally {
					TableBuilder.restoreAutoCommit(connection, oldState);
				}

				if (logger != null) {
					logger.log(5, Messages2.instance.forContext(connection.getLogContext()).category("[Insert Temporary Table Mode]"),
							"{0} row(s) is inserted into the temporary table {1}", result == null ? "0" : result.rowCount + "", tmpTable.getFullName('[', ']'));
				}

				// Phase three prepares the target, moves the rows and drops the staging table
				// inside one transaction.
				boolean oldAutoCommit = this.connection.getAutoCommit();
				try {
					TableBuilder.beginTransaction(connection, true, writingOptions.transactionMode, logger);
					// prepareTargetTable receives the result set's metadata, not targetColumns,
					// and uses it when it has to adjust the target schema.
					this.prepareTargetTable(tmpTable, targetTable, rs.getMetadata(), writingOptions);

					// The count logged here is the number of rows written to the staging table;
					// the copy into the target is not counted separately.
					if (logger != null) {
						logger.log(5, Messages2.instance.forContext(connection.getLogContext()).category("[Insert Temporary Table Mode]"), "{0} row(s) is inserted into the table {1}.",
								result == null ? "0" : result.rowCount + "", targetTable.getFullName('[', ']'));
					}

					if (tmpTable != null) {
						try {
							// After a rename the staging name no longer exists, so the existence
							// check skips the drop; a failed drop is only logged at level 2 and
							// does not stop the commit.
							if (TableBuilder.tableExists(connection, tmpTable))
								TableBuilder.dropTable(connection, tmpTable);
							if (logger != null)
								logger.log(5, Messages2.instance.forContext(connection.getLogContext()).category("[Insert Temporary Table Mode]"), "The temporary table {0} is deleted.",
										tmpTable.getFullName('[', ']'));
						} catch (Exception ex) {
							if (logger != null)
								logger.log(2, Messages2.instance.forContext(connection.getLogContext()).category("[Insert Temporary Table Mode]"),
										"Unable to delete the temporary table: {0}. Error: {1}", tmpTable.getFullName('[', ']'), StringUtils2.errorMessage(ex));
						}
					}
					TableBuilder.commitTransaction(connection, true, writingOptions.transactionMode, logger);
				} catch (Exception ex) {
					TableBuilder.rollbackTransaction(connection, true, writingOptions.transactionMode, logger);
					throw ex;
				} finally {
					TableBuilder.restoreAutoCommit(connection, oldAutoCommit);
				}
			}
		} catch (Exception ex) {
			// Any failure from the phases is logged and rethrown unchanged, and the prepared
			// statement is still closed by the finally block.
			if (logger != null) {
				logger.log(5, Messages2.instance.forContext(connection.getLogContext()).category("[Insert Temporary Table Mode]"), "Unable to transfer rows. " + StringUtils2.errorMessage(ex));
			}
			throw ex;
		} finally {
			if (pstmt != null) pstmt.close();
		}

		// A null result is replaced by an empty WriteResult, so this method never returns null.
		if (result == null)
			result = new WriteResult();
		return result;
	}

	@Override
	protected String buildInsertSql(SqlTable targetTable, ColumnInfo[] targetColumns, Integer[] columnMapping, WriteOptions wo) throws Exception {
		// Parameters are numbered by source position: for mapping [2, -1, 0] the columns are
		// targetColumns[2] with @p1 and targetColumns[0] with @p3, and @p2 is unused because
		// source column 2 is unmapped.
		SqlCollection sqlCols = new SqlCollection();

		for (int i = 0; i < targetColumns.length; i++) {
			if (columnMapping[i].intValue() != -1){
				sqlCols.add(new SqlGeneralColumn(targetColumns[columnMapping[i].intValue()].getColumnName(), new SqlValueExpression("@p" + (i + 1))));
			}
		}
		SqlInsertStatement stmt = new SqlInsertStatement(null);
		stmt.setTable(targetTable);
		stmt.setColumns(sqlCols);
		return connection.buildSql(stmt);
	}
	
	/**
	 * Rows buffered for bulk copy between executeBatch calls; the buffer is created on first use
	 * and cleared after each write.
	 */
	private Vector<Vector> pendingRows;

	// In bulk copy mode the buffered rows are written in one call.
	@Override
	protected WriteResult executeBatch(PreparedStatement pstmt) throws Exception {
		if (bulkCopy == null) {
			return super.executeBatch(pstmt);
		}
		WriteResult res = new WriteResult();
		// Buffered rows are loaded into an in-memory result set using the bulk copy's column list;
		// rowCount reports the rows written in this call, and an empty buffer gives a count of 0.
		if (pendingRows != null && pendingRows.size() > 0) {
			ResultSetBuilder rsb = new ResultSetBuilder(connection.dataProvider, null);
			IResultSet rs = rsb.load(bulkCopy.getColumns(), pendingRows).build();
			RowSetWrapper rsWrapper = new RowSetWrapper(rs, connection.dataProvider);
			bulkCopy.writeRows(rsWrapper);
			res.rowCount = pendingRows.size();
			pendingRows.clear();
		}
		return res;
	}

	@Override
	protected void addBatchRow(PreparedStatement pstmt, Object[] rowValues, int[] types) throws Exception {
		if (bulkCopy == null) {
			super.addBatchRow(pstmt, rowValues, types);
			return;
		}
		if (pendingRows == null)
			pendingRows = new Vector<Vector>();
		// Values are copied into a new Vector for each row, so later changes to the caller's array
		// do not alter the buffered row.
		Vector rowValue = new Vector();
		for (int i = 0; i < rowValues.length; i++)
			rowValue.add(rowValues[i]);
		pendingRows.add(rowValue);
	}

	/**
	 * With alwaysCreate, any existing staging table is dropped first; a failed drop is only logged
	 * and creation is still attempted, and the "dropped" message is logged even when no table
	 * existed. The same table object is returned.
	 */
	private SqlTable prepareTempTable(SqlTable tmpTable, ColumnInfo[] targetColumns, boolean alwaysCreate, WriteOptions writingOptions) throws Exception {
		if (alwaysCreate) {
			try {
				if (TableBuilder.tableExists(connection, tmpTable))
					TableBuilder.dropTable(connection, tmpTable);
				if (this.logger != null)
					this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"), "The temporary table {0} was dropped.",
							tmpTable.getFullName('[', ']'));
			} catch (Exception ex) {
				if (this.logger != null)
					this.logger.log(2, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"),
							"Unable to drop the temporary table {0}.", tmpTable.getFullName('[', ']'));
			}
		}
		tableCreator.createTable(tmpTable, targetColumns, writingOptions);
		if (this.logger != null) {
			this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"), "The temporary table {0} was created.",
					tmpTable.getFullName('[', ']'));
		}
		return tmpTable;
	}

	/**
	 * Chooses between copying into an existing target and renaming the staging table into place; a
	 * failure while reading the target's columns is treated as the table not existing.
	 */
	private void prepareTargetTable(SqlTable tmpTable, SqlTable targetTable, ColumnInfo[] targetColumns, WriteOptions writingOptions) throws Exception {
		ColumnInfo[] existingColumns = null;
		try {
			existingColumns = this.connection.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
		} catch (Exception ex) {
			existingColumns = null;
		}
		boolean targetTableExists = (existingColumns != null && existingColumns.length > 0);

		// When the drop options apply, the target is dropped and then handled as absent, so the
		// staging table is renamed to it; otherwise the truncate options may empty it before the
		// copy.
		if (targetTableExists) {
			if (writingOptions.hasOption(1) && writingOptions.hasDropOption(1)) {
				TableBuilder.dropTable(connection, targetTable);
				targetTableExists = false;
				if (this.logger != null)
					this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"), "Drop table {0}",
							targetTable.getFullName('[', ']'));
			} else if (writingOptions.hasOption(2) && writingOptions.hasTruncateOption(1)) {
				TableBuilder.truncateTable(this.connection, targetTable);
				if (this.logger != null)
					this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"), "Truncate table {0}",
							targetTable.getFullName('[', ']'));
			}
		}

		// ensureSchema runs only with option 1, but the ensure message is logged either way; the
		// rows are then copied from the staging table, which insertRows drops afterwards.
		if (targetTableExists) {
			if (writingOptions.hasOption(1)) 
				tableCreator.ensureSchema(targetTable, targetColumns, existingColumns, writingOptions);
			if (this.logger != null)
				this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"), "Ensure the schema for the table {0}",
						targetTable.getFullName('[', ']'));
			TableBuilder.copyRows(connection, tmpTable, targetTable);
			if (this.logger != null)
				this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"), "Copy table rows from table {0} to {1}",
						tmpTable.getFullName('[', ']'), targetTable.getFullName('[', ']'));
		} else {
			// Renaming moves the staged rows into place without copying, which is why insertRows
			// then finds no staging table to drop.
			TableBuilder.renameTable(connection, tmpTable, targetTable);
			if (this.logger != null)
				this.logger.log(5, Messages2.instance.forContext(this.connection.getLogContext()).category("[Insert Temporary Table Mode]"), "Rename table {0} to {1}",
						tmpTable.getFullName('[', ']'), targetTable.getFullName('[', ']'));
		}
	}
}
