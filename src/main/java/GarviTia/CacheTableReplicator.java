/*
 * Replicates rows from a source result set into a cache table. It first reconciles the table's
 * schema with the source columns, then hands the rows to a transfer object picked from the
 * resolved action. replicateRows is the entry point: it builds or reuses a TableState, settles the
 * column list through ensureTableColumns inside a transaction, maps column indexes, and calls
 * transferRows when transferLevel is above 1. ensureTableColumns chooses between creating,
 * dropping, backing up or altering the table, using syncSchema for in-place DDL and mergeColumns
 * for the replace action. Both of those rest on diffColumns, compareColumns and the type and size
 * flag methods. The TableState field carries columns, backup and flags between these steps and is
 * discarded at the end of a call unless keepState is set.
 */
package GarviTia;

import cdata.sql.AddColumnAction;
import cdata.sql.AlterColumnAction;
import cdata.sql.ColumnInfo;
import cdata.sql.DropColumnAction;
import cdata.sql.IDataStatement;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameColumnAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The action that drives both schema handling and row transfer comes from resolveAction:
 * actionOverride when it is not ACTION_NONE, otherwise defaultAction.
 */
class CacheTableReplicator implements TableReplicator{
    /**
     * Null until the first replicateRows call. It survives between calls only when
     * options.keepState is true; otherwise replicateRows releases any backup and sets it back to
     * null before returning.
     */
    protected TableState state;
    protected ConnectionContext connection;
    protected ILogger logger;
    /**
     * Stored here only to be passed unchanged to every transferer that createRowTransferer builds.
     */
    protected int transferMode;
    private int defaultAction;
    /**
     * ACTION_NONE here means no override is active, so resolveAction falls back to defaultAction.
     */
    private int actionOverride;
    /**
     * Built lazily on the first typeChangeFlag call. The order of entries matters, because
     * isOutOfOrder compares the positions of two types in the list.
     */
    private List<Integer> integerTypes;
    private List<Integer> floatingTypes;

    /**
     * Action codes used by resolveAction, chooseAction and createRowTransferer.
     * createRowTransferer maps each nonzero code to a transferer class, and ACTION_NONE as an
     * override means the default action applies.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_BULK_LOAD = 1;
    public static final int ACTION_MERGE = 6;
    public static final int ACTION_UPSERT = 2;
    public static final int ACTION_INSERT_ONLY = 3;
    public static final int ACTION_REPLACE = 4;
    public static final int ACTION_UPDATE = 5;

    public static final String TEMP_TABLE_PREFIX = "cdata_d_temp";

    public CacheTableReplicator(ConnectionContext connection, ILogger logger,
            int transferMode) {
        // Without an explicit default action, ACTION_BULK_LOAD is used.
        this(connection, logger, transferMode, ACTION_BULK_LOAD);
    }

    /**
     * state starts null, so the first replicateRows call creates a fresh TableState and reads the
     * table schema.
     */
    public CacheTableReplicator(ConnectionContext connection, ILogger logger, 
            int transferMode, int defaultAction) {
        this.connection = connection;
        this.logger = logger;
        this.transferMode = transferMode;
        this.defaultAction = defaultAction; //default action
        this.actionOverride = ACTION_NONE;
        this.state = null;
    }
    
    /**
     * Example: with default ACTION_BULK_LOAD and override ACTION_UPDATE this returns 5; after
     * setActionOverride(ACTION_NONE) it returns 1 again.
     */
    public int resolveAction() {
        return (actionOverride == ACTION_NONE) ? this.defaultAction : this.actionOverride;
    }
    
    /**
     * The new value is seen by the next resolveAction call in ensureTableColumns and transferRows.
     * Inside transferRows, chooseAction may still replace the resolved action.
     */
    public void setActionOverride(int actionOverride) {
        this.actionOverride = actionOverride;
    }

    public void onTableStart(SqlTable table) {
        //Nothing to do here.
    }
    
    public void onTableEnd(SqlTable table) {
        //Nothing to do here
    }
    
    /**
     * Columns are worked out again only when state.columns is null, as on a first call or after
     * state was released, or when mode 1 is set; otherwise the cached list from an earlier call is
     * reused.
     */
    @Override
    public WriteResult replicateRows(IResultSet resultSet, SqlTable table, WriteOptions options) throws Exception {
        //
        //Recycle state from any previous executions
        if(this.state == null) {
            this.state = new TableState();
        }
        // This empty result is what the caller gets when transferLevel is 1 or less, since no rows
        // are transferred then.
        WriteResult writeResult = new WriteResult();
        //
        //If we don't know the columns for the table or if we've been told to refresh them then get the current ones
        if(state.columns == null || options.hasMode(1)) {
            ColumnInfo[] columns = resultSet.getMetadata();
            if(options.isReplicating){
            	// When replicating with usePrimaryKey, the column named primaryKeyName is removed
            	// so the destination schema is built without it. The filtered array has one slot
            	// fewer than the input, so exactly one source column must match primaryKeyName for
            	// the copy to fill it.
            	if(options.usePrimaryKey) {
            		ColumnInfo[] filtered = new ColumnInfo[columns.length-1];
            		int f = 0;
            		for(int i = 0; i < columns.length; i++) {
    					if(!StringUtils2.areEqual(columns[i].getColumnName(), options.primaryKeyName)){
    						filtered[f++] = columns[i];
    					}
    				}
            		columns = filtered;
            	}
            }
            // The auto-commit flag is saved first so the finally block can put it back whether the
            // schema work commits, rolls back or throws.
            boolean autoCommitMode = this.connection.getAutoCommit();
            try {
                // Schema changes and column discovery run in one transaction. If
                // ensureTableColumns or discardReadOnly throws, state.columns is left unassigned,
                // the transaction is rolled back and the exception is rethrown.
                TableBuilder.beginTransaction(this.connection, true, options.useTransaction, this.logger);
                ColumnInfo[] mergedColumns = ensureTableColumns(state, table, columns, options);
                // Read-only columns are removed and non-key, non-nullable columns are marked
                // nullable before the list is cached for the transfer.
                state.columns = discardReadOnly(mergedColumns, options.keyColumns, this.logger);
                TableBuilder.commitTransaction(this.connection, true, options.useTransaction, this.logger);
            } catch(Exception ex) {
                TableBuilder.rollbackTransaction(this.connection, true, options.useTransaction, this.logger);
                throw ex;
            } finally {
                TableBuilder.restoreAutoCommit(this.connection, autoCommitMode);
            }
        }
        //
        //Ensure we know the column indexes we need to use
        state.columnIndexes = this.connection.mapColumnIndexes(resultSet.getMetadata(), state.columns, options);
        //
        //Transfer the data
        if(options.transferLevel > 1) {
            // transferRows depends on state.columns and state.columnIndexes having been set just
            // above.
            writeResult = transferRows(resultSet, table, options);
        }
        //
        //Release the state unless it should be kept
        if(!options.keepState) {
            // The backup is released before state is dropped, so the next call starts from a fresh
            // TableState and reads the schema again.
            if(state.cache != null) {
                state.cache.release(table);
                state.cache = null;
            }
            state = null;
        }
        
        return writeResult;
    }
    /**
     * Empties the table when asked, picks the final action, runs the main transfer, then writes
     * back any duplicate rows in a second pass. It depends on state.columns and
     * state.columnIndexes having been filled by replicateRows.
     */
    protected WriteResult transferRows(IResultSet resultSet, SqlTable table, WriteOptions options) throws Exception {
        //Determine the action we're undertaking
        int action = resolveAction();
        // Truncation happens only when option 1 is set, the action is not replace, and the table
        // existed before this run without being created in it; a table created in this run is
        // already empty.
        if(ACTION_REPLACE != action
        && options.hasOption(1)
        && state.tableExists
        && !state.tableCreated) {
            //
            //Empty out the target table
            truncateTable(state, table, options);
        }
        // Any exception from here on restores the backup, if truncateTable or ensureTableColumns
        // took one, and is then rethrown.
        try {
            //
            //If the action hasn't been specified yet, determine the action that we should take
            if(options.hasMode(2) && options.writeAction == 0) {
                // Only with mode 2 and writeAction 0 may chooseAction narrow the action, for
                // example to insert-only on a keyless or freshly emptied table.
                action = chooseAction(this.logger, table, state, action, options);
            }
            //
            //Create the processor that will influence how rows are transferred
            TempTableBase transferer = createRowTransferer(options, action);
            //Let the transferer know who we are and what we're up to
            transferer.setOwner(this);
            HashMap dupRows = null;
            //
            //Transfer the rows
            WriteResult writeResult = transferer.transfer(resultSet, table, state.columns, state.columnIndexes, options);
		    // The transferer may return the rows it set aside as duplicates. Only the map's values
		    // are used below; the keys are ignored.
		    dupRows = transferer.getDuplicateRows();
		    //
		    //Write back the duplicate rows the transferer collected
			if(dupRows != null && dupRows.size() > 0){
			    Long t1 = System.currentTimeMillis();
	            boolean hasDuplicateRows = false;
	            
	            List<ColumnInfo> dColumnInfoList = new ArrayList<ColumnInfo>();
	            
	            // Builds the column list for the duplicate row set from each columnIndexes entry
	            // that is not -1. Example: columnIndexes {2, -1, 0} gives [state.columns[2],
	            // state.columns[0]].
	            for (int i = 0; i < state.columnIndexes.length; i++){
	            	if(state.columnIndexes[i] != -1){
	            		dColumnInfoList.add(state.columns[(state.columnIndexes[i])]);
	            	}
	            }
	
	            ColumnInfo[] dColumnInfoArray = new ColumnInfo[dColumnInfoList.size()];
	            for (int i = 0; i < dColumnInfoList.size(); i++) {
	            	dColumnInfoArray[i] = dColumnInfoList.get(i);
				}
	            
	            // The duplicate rows are wrapped in an in-memory result set so the second
	            // transferer can read them through the same IResultSet interface as the source.
	            InMemoryResultSet duplicateRowSet = new InMemoryResultSet(dColumnInfoArray);
	
	            Object[] dupvalue = null;
	            // Only values that are Object[] become rows; null and other value types are
	            // skipped, and hasDuplicateRows stays false if none qualify.
	            for(Object value: dupRows.values()){
	            	if( value != null && (value instanceof Object[])) {
	            		dupvalue = (Object[]) value;
	            		duplicateRowSet.addRow(dupvalue);
	            		hasDuplicateRows = true;
	            	}
	            }//end for
	            if(hasDuplicateRows){
					if(this.logger != null){
						this.logger.log(2, Messages2.TRANSFER.getModule(this.connection.getLogContext()), "Begin updating duplicate rows.");
					}
	                TempTableBase uTransferer;
	        		ConnectionSettings props = connection.getSettings();
	            	// UpdateTransfer is used when writeAction is not 3 and the settings' statements
	            	// list contains "UPDATE". Otherwise the duplicates are only inserted.
	            	if ((options.writeAction != 3 && StringUtils2.contains(props.statements, "UPDATE"))){
	    		    	uTransferer = createRowTransferer(options, ACTION_UPDATE);
	            	}else{
	    		    	uTransferer = createRowTransferer(options, ACTION_INSERT_ONLY);    		    	
	            	}
	            	// As with the main transferer, the owner is set before transfer is called.
	            	uTransferer.setOwner(this);
	            	
		            // The WriteResult of this second pass is not kept; the method returns the
		            // result of the first transfer.
		            uTransferer.transfer(duplicateRowSet, table, state.columns, state.columnIndexes, options);
				}
				// The elapsed time covers building the row set as well as any update pass, and it
				// is logged even when no value qualified as a row.
				Long t2 = System.currentTimeMillis();
				if(this.logger != null){
					this.logger.log(2, Messages2.TRANSFER.getModule(this.connection.getLogContext()), "Completed updating Duplicate Rows. Elapsed time: {0}ms", t2-t1);
				}
          }
            // With useTransaction a commit is attempted here. A failed commit is only logged and
            // not rethrown, so the write result is still returned.
            if (options.useTransaction) {
                try {
                    connection.commitTransaction();
                } catch (Exception ex) {
                    if(this.logger != null){
                        this.logger.log(2, Messages2.TRANSFER.getModule(this.connection.getLogContext()), "Commit the cleanup actions is failed. Error:" + StringUtils2.getMessage(ex));
                    }
                }
            }
            return writeResult;
        } catch(Exception ex) {
            // Puts back the table data saved by a drop or truncate backup so a failed transfer
            // does not leave the table emptied.
            if(state.cache != null) {
                state.cache.restore(table);
            }
            throw ex;
        }   
    }
    
    /**
     * Returns the column list that the transfer should use and, along the way, creates, drops,
     * backs up or alters the destination table. A failure while reading the existing columns is
     * treated like an absent table (null).
     */
    protected ColumnInfo[] ensureTableColumns(TableState state, SqlTable table, ColumnInfo[] columns, WriteOptions options) throws Exception {
        //
        //Get the columns that we already have for this table from the cache
        ColumnInfo[] cacheColumns = null;
        try {
            cacheColumns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
        } catch(Exception ex) {
            cacheColumns = null;
        }
        // All returned columns must carry the same schema name as the first. Mixed names mean the
        // lookup matched a table of this name in several schemas, and the method stops with an
        // error.
        if(cacheColumns != null && cacheColumns.length>0){
            String schema = cacheColumns[0].getSchemaName();
            for(ColumnInfo columnInfo : cacheColumns) {
                if(!StringUtils2.areEqual(schema, columnInfo.getSchemaName())){
                    throw new RuntimeException("Multiple schemas '"+schema+"', '"+columnInfo.getSchemaName()+"' contain a table '"+table.getName()+"'." +
                            " There is no schema specified, please write it in the replication SQL or set the connection property 'DestinationSchema'.");
                }
            }
        }
        // In history mode the table is dropped and recreated only when keepExisting is false and
        // option 1 is not set.
        boolean isDropTable = (options.historyMode &&! options.keepExisting && !options.hasOption(1));
        try {
        	// History mode
        	if (options.historyMode){
        		boolean isExistTable = false;
            	if (cacheColumns != null && !StringUtils2.isNullOrEmpty(cacheColumns.toString()) && cacheColumns.length > 0){
            		isExistTable = true;
            	}        		

            	// History tables are recognised by the presence of any of the sync columns checked
            	// in hasSyncColumns.
            	boolean isExistHistoryColumn = isExistTable && hasSyncColumns(cacheColumns);
            	// Four outcomes: no table means create; sync columns present without a drop means
            	// reuse the columns; no sync columns without a drop means fail; a drop means drop
            	// and recreate. Each success returns early, so the non-history code below never
            	// runs in history mode.
            	if(!isExistTable){
            		// After creating the table the columns are read again from the connection, so
            		// the result reflects the types the destination actually created rather than
            		// the source metadata.
            		table = createTable(table, columns, options);//create source schema table
            		cacheColumns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            		return cacheColumns;
            	}else if(isExistHistoryColumn && !isDropTable){
            		return cacheColumns;
            	}else if(!isExistHistoryColumn && !isDropTable){
            		throw new Exception("This table has been previously replicated with History Mode off. Set DropExisting to true to start using history mode.");
            	}else if(isDropTable){
                	dropTable(table);
            		table = createTable(table, columns, options);//create source schema table
            		cacheColumns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            		return cacheColumns; 
            	}
        	}
        } catch (Exception e) {
        	throw e;
        }
    
        //everything below is for history mode off
        //
        //We should have a list of columns for this table from the cache provider
        boolean tableExists = cacheColumns != null && cacheColumns.length > 0;

        // Here historyMode is always false, so this reduces to: keepExisting is false and option 1
        // is not set.
        boolean isDropTable2 = (!options.historyMode &&! options.keepExisting && !options.hasOption(1));
        
        //If the table previously has history enabled, throw exception asking user to drop it
        boolean isHistory = (tableExists && hasSyncColumns(cacheColumns));
        // A table carrying sync columns from an earlier history-mode run may only be used once it
        // is allowed to be dropped.
        if (isHistory && !isDropTable2) {
        	throw new Exception("This table has been previously replicated with History Mode on. Set DropExisting to true to use Incremental Replication.");
        }
        //
        //If we're going to be merging with existing schema
        if(ACTION_REPLACE == resolveAction()) {    
            // With the replace action nothing is dropped, created or altered here; existence is
            // recorded for transferRows, and the column list comes from mergeColumns alone.
            state.tableExists = tableExists;        	
            return mergeColumns(columns, cacheColumns, options);
        } else {
            // Schema-change permission 1 on an existing table leads either to a full drop
            // (refreshMode 0) or to a backup that can be restored later.
            if(tableExists && options.allowsSchemaChange(1)) {
                //
                //The table exists and we've been told to drop it
                if(options.refreshMode == 0) {
                    //
                    //Complete refresh
                    //
                    if(connection.supports(4)) {
                        // The drop needs the connection to report capability 4; without it the
                        // table is kept and goes through the schema sync below instead.
                        dropTable(table);
                        tableExists = false;
                    } else {
                        logMessage(2, Messages2.TABLE.getModule(this.connection.getLogContext()), "Skipped table dropping operation.");
                    }
                } else {
                    //
                    //Back up the table instead of dropping it
                    //
                    if(this.state.cache == null) {
                        // The backup object is created once and reused if state already holds one,
                        // so truncateTable and this path share it.
                        state.cache = new DropTableBackup(this.connection, options.useTransaction, this.logger);
                    }
                    logMessage(4, Messages2.TABLE.getModule(this.connection.getLogContext()), "Backup the table '{0}'", table.getFullName());
                    // Once backed up, the table is treated as absent, so the branch below creates
                    // it again.
                    state.cache.backup(table);
                    //
                    //Set flag to indicate the table doesn't really exist anymore
                    tableExists = false;
                }
            }
            //
            //Sync schema if we've been asked to
            boolean schemaChanged = false;
            if(tableExists) {
                //
                //The table exists but we've been asked to sync the schema, is this possible?
                if(this.connection.supports(2)) {
                	// syncSchema reports whether anything was changed; only then are the columns
                	// read again below.
                	schemaChanged = syncSchema(table, columns, cacheColumns, options);
                } else {
                    logMessage(2, Messages2.TABLE.getModule(this.connection.getLogContext()), "Skipped table schema alteration operation.");
                }
            } else {
                //
                //The table doesn't exist, create it if we can
                if(this.connection.supports(1)) {
                    // Setting tableCreated makes transferRows skip truncation, and lets
                    // chooseAction pick insert-only without scanning for keys.
                    table = createTable(table, columns, options);
                    schemaChanged = true;
                    tableExists = true;
                    state.tableCreated = true;
                } else {
                    logMessage(2, Messages2.TABLE.getModule(this.connection.getLogContext()), "Skipped table creation operation.");
                }
            }
            //
            //Remember if the table exists right now, we'll use this later
            state.tableExists = tableExists;
            //
            //Get the new column information if the schema has been modified
            if(schemaChanged) {
                // Read again so the returned list shows the post-DDL types and sizes instead of
                // the snapshot taken at the top.
                cacheColumns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            }
            
            // The destination's own columns are preferred. Without them, a connection lacking
            // capability 1 falls back to the source columns mapped to system types; any other case
            // is an error.
            if(cacheColumns != null && cacheColumns.length != 0) {
                return cacheColumns;
            } else if(!this.connection.supports(1) && columns != null && columns.length > 0) {
                return withSystemTypes(columns);
            } else {
                String[] argv = {table.getName(), this.connection.getProviderName()};
                throw new Exception(StringUtils2.format("Unable to retrieve the column information of '{0}' table from '{1}' cache provider.", argv));
            }
        }
    }
    
    /**
     * With refreshMode 0 the table is truncated without a backup. With any other refreshMode the
     * data is backed up first so transferRows can restore it if the transfer fails.
     */
    protected void truncateTable(TableState state, SqlTable table, WriteOptions options) throws Exception {
        if(options.refreshMode != 0) {
            if(state.cache == null) {
                state.cache = new TruncateTableBackup(this.connection, options.useTransaction, this.logger);
            }
            //Record in the log file that we're backing up the table
            logMessage(4, Messages2.TABLE.getModule(this.connection.getLogContext()), "Backup the table '{0}'", table.getFullName());
            state.cache.backup(table);
            //Record in the log file that we're truncating the table
            logMessage(4, Messages2.TABLE.getModule(this.connection.getLogContext()), "Truncate the table '{0}'.", table.getFullName());
         }
         // tableTruncated is set only after the truncate succeeds; chooseAction reads it to skip
         // the key scan.
         try {
            //Empty the table
            TableBuilder.truncate(this.connection, table);
            //
            //Flag that we've emptied the table
            state.tableTruncated = true;
        } catch(Exception ex) {
            // The failure is logged and rethrown, leaving tableTruncated false.
            logMessage(4, Messages2.TABLE.getModule(this.connection.getLogContext()), "Unable to truncate the table '{0}'.", table.getFullName());
            throw ex;
        }
    }

    /**
     * Builds a CREATE TABLE from the column infos with every column nullable, renders it through
     * the builder named "Sqlite", and runs it. It returns the same table object it was given, and
     * fails on a null table or an empty column list.
     */
    protected SqlTable createTable(SqlTable table, ColumnInfo[] columnInfo, WriteOptions options) throws Exception {
        if( table == null || columnInfo == null || columnInfo.length < 1) {
            throw new Exception("Lack of table name or the column information for creating table.");
        } else {
            SqlCollection<SqlColumnDefinition> columnDefinition = new SqlCollection<SqlColumnDefinition>();
            for(int i = 0; i < columnInfo.length; i++) {
                ColumnInfo columnInfoItem = columnInfo[i];
                SqlColumnDefinition columnDefinitionItem = ColumnDefinitionFactory.create(columnInfoItem);
                // Every created column allows nulls, whatever the source reports.
                columnDefinitionItem.IsNullable = true;
                if(columnInfo[i].getDataType() == Types.VARCHAR || columnInfo[i].getDataType() == Types.CHAR) {
                    // VARCHAR/CHAR sizes are scaled by sizeMultiplier. Example: 100 with
                    // multiplier 2 becomes "200". sizeChangeFlag divides by the same multiplier
                    // later.
                    // An unbounded source size (-1) becomes Integer.MAX_VALUE, as in addColumns.
                    if(columnInfo[i].getColumnSize() == -1) {
                        columnDefinitionItem.ColumnSize = String.valueOf(Integer.MAX_VALUE);
                    } else {
                        columnDefinitionItem.ColumnSize = "" + columnInfo[i].getColumnSize() * options.sizeMultiplier;
                    }
                }
                // Columns flagged isUnsigned get a wider type, either by type name when
                // useUnsignedTypeName is set or by JDBC type code. On the type-code path a changed
                // type also clears ColumnSize, so the old type's size is not carried over.
                boolean isUnsignedType = StringUtils2.toBoolean(columnInfoItem.getExtraInfo("isUnsigned"), false);
                if(isUnsignedType) {
                    ConnectionSettings settings = connection.getSettings();
                    if(settings.useUnsignedTypeName) {
                        columnDefinitionItem.DataType = TableBuilder.widenTypeName(columnDefinitionItem.DataType);
                    } else {
                        int type = TableBuilder.widenType(columnInfoItem.getDataType());
                        if(type != columnInfoItem.getDataType()) {
                            columnDefinitionItem.DataType = ConnectionContext.getTypeName(type);
                            columnDefinitionItem.ColumnSize = "";
                        }
                    }
                }
                
                // A RealDbDataSourceDataType entry overrides the data type set above, including
                // any unsigned widening.
                Object dataType = columnInfoItem.getExtraInfo("RealDbDataSourceDataType");
                if(dataType != null) {
                    columnDefinitionItem.DataType = columnInfoItem.getExtraInfo("RealDbDataSourceDataType");
                }
                //
                //Handle additional options that may affect the column definition
                if(options.keyMode == 1) {
                    //
                    //Exclude the PrimaryKey flag
                    columnDefinitionItem.IsKey = false;
                }
                // With keyMode 1 the definition was stripped of its key flag just above, so the
                // created table has no primary key from this column.
                columnDefinition.add(columnDefinitionItem);
            }
            SqlCreateTableStatement sqlCreateTableStatement = new SqlCreateTableStatement(null);
            sqlCreateTableStatement.setTable(table);
            sqlCreateTableStatement.setColumnDefinition(columnDefinition);
            // The statement is rendered with the "Sqlite" builder, then parsed again into an
            // SQLQuery so the text can be logged and executed.
            SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
            SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build(sqlCreateTableStatement)), 1);
            this.logQuery(this.logger, 4, query.getQuery(), null);
            // DDL takes no arguments, so an empty parameter collection is passed.
            QueryParameterCollection parameters = new QueryParameterCollection();
            IDataStatement createStatement = null;
            IResultSet dataReader = null;
            try {
                createStatement = this.connection.createStatement(query);
                dataReader = this.connection.executeQuery(createStatement, parameters, 0);
            } finally {
                // The reader is closed before the statement. Close failures are ignored, so any
                // exception from createStatement or executeQuery is the one that reaches the
                // caller.
                if(dataReader != null) {
                    try {
                        dataReader.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
                
                if(createStatement != null) {
                    try {
                        createStatement.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
            }
            return table;
        }
    }
    
    /**
     * Builds and runs a DROP for the given table. Unlike createTable it uses the builder from
     * createBuilder() with no argument, and sets the statement before building.
     */
    protected void dropTable(SqlTable sqlTableName) throws Exception {
        SqlDropStatement sqlDrop = new SqlDropStatement(null);
        sqlDrop.setTable(sqlTableName);
        SqlBuilder builder = SqlBuilder.createBuilder();
        builder.setStatement(sqlDrop);
        SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build()), 1);
        this.logQuery(this.logger, 4, query.getQuery(), null);
        QueryParameterCollection parameters = new QueryParameterCollection();
        IDataStatement dropStatement = null;
        IResultSet dataReader = null;
        try {
            dropStatement = this.connection.createStatement(query);
            dataReader = this.connection.executeQuery(dropStatement, parameters, 0);
        } finally {
            if(dataReader != null) {
                try {
                    dataReader.close();
                } catch(Exception ex) {
                    ;
                }
            }
            
            if(dropStatement != null) {
                try {
                    dropStatement.close();
                } catch(Exception ex) {
                    ;
                }
            }
        }
    }

    /**
     * Applies the diff between source and cached columns as DDL, each kind of change gated by its
     * own schema-change permission. It returns true when a column was added, renamed or altered;
     * drops do not set actionTaken, so a sync that only drops columns returns false and the caller
     * keeps its earlier column list.
     */
    protected boolean syncSchema(SqlTable table, ColumnInfo[] columns, ColumnInfo[] cachedColumns, WriteOptions options) throws Exception {
        // With either list missing there is nothing to compare, so no DDL runs.
        if(columns == null || cachedColumns == null) {
            return false;
        }
        boolean actionTaken = false;

        ColumnDiff columnDiff = diffColumns(columns, cachedColumns, options);
        //
        //Handle any new columns
        if(this.connection.getSettings().addColumnsTogether && columnDiff.newColumns.length > 0) {
            // With addColumnsTogether, all new columns go into one ALTER TABLE; the log lines name
            // only the first of them.
            if(this.logger != null) {
                this.logger.log(5, Messages2.CACHE.getModule(this.connection.getLogContext()), "Column [{0}] can't be found in the cache.", new Object[] {columnDiff.newColumns[0].getColumnAlias()});
            }
            // Permission 2 governs adding columns. A failure is logged and rethrown, so no further
            // sync steps run.
            if(options.allowsSchemaChange(2)) {
                try {
                    this.addColumns(table, columnDiff.newColumns, options.sizeMultiplier);
                    if(this.logger != null) {
                        this.logger.log(5, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "The column [{0}] has been added to the schema.", new Object[]{columnDiff.newColumns[0].getColumnAlias()});
                    }
                    actionTaken = true;
                } catch(Exception ex) {
                    if(this.logger != null) {
                        this.logger.log(1, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Unable to add the column [{0}] to the schema. {1}", new Object[]{columnDiff.newColumns[0].getColumnAlias(), StringUtils2.getMessage(ex)});
                    }
                    throw ex;
                }
            } else {
                // Without permission to add columns, any new source column ends the run instead of
                // being skipped.
                throw ExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
            }
        } else {
            // Each new column is added with its own statement. The first failure is logged and
            // rethrown, ending the sync.
            for(ColumnInfo newColumnInfo : columnDiff.newColumns) {
                if(this.logger != null) {
                    this.logger.log(5, Messages2.CACHE.getModule(this.connection.getLogContext()), "Column [{0}] can't be found in the cache.", new Object[]{newColumnInfo.getColumnAlias()});
                }
                if(options.allowsSchemaChange(2)) {
                    try {
                        this.addColumns(table, new ColumnInfo[] { newColumnInfo }, options.sizeMultiplier);
                         if(this.logger != null) {
                             this.logger.log(5, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "The column [{0}] has been added to the schema.", new Object[]{newColumnInfo.getColumnAlias()});
                         }
                        actionTaken = true;
                    } catch(Exception ex) {
                        if(this.logger != null) {
                            this.logger.log(1, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Unable to add the column [{0}] to the schema. {1}", new Object[]{newColumnInfo.getColumnAlias(), StringUtils2.getMessage(ex)});
                        }
                        throw ex;
                    }
                } else {
                    throw ExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
                }
            }
        }
        //
        //Handle any columns that are different
        for(ColumnDifference differentColumnInfo : columnDiff.changedColumns) {
            // Flag 4 marks a name difference. If renaming is not allowed, the continue below skips
            // the type and size checks for this column as well.
            if(differentColumnInfo.hasFlag(4)) {
                if(this.logger != null) {
                    this.logger.log(5, Messages2.CACHE.getModule(this.connection.getLogContext()), "Column name [{0}] does not match the name [{1}] found in the cache.", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias(), differentColumnInfo.cachedColumn.getColumnName()});
                }
                if(options.allowsSchemaChange(8)) {
                    try {
                        // The rename goes from the cache column's name to the source column's
                        // alias.
                        this.renameColumn(table, differentColumnInfo.cachedColumn, differentColumnInfo.sourceColumn);
                        if(this.logger != null) {
                            this.logger.log(5, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "The column [{0}] has been modify from the schema.", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias()});
                        }
                        actionTaken = true;
                    } catch(Exception ex) {
                        if(this.logger != null) {
                            this.logger.log(1, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Unable to modify the column [{0}] from the schema. {1}", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias(), StringUtils2.getMessage(ex)});
                        }
                        throw ex;
                    }
        
                } else {
                    if(this.logger != null) {
                        this.logger.log(2, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Skip the rename operation for column [{0}].", new Object[]{differentColumnInfo.cachedColumn.getColumnName()});
                    }
                    continue;
                }
            }
            // The type branch takes precedence: a size difference is handled only when the type
            // did not change. alterColumnType applies the source size in either case.
            if(differentColumnInfo.hasFlag(2)) {
                //
                //Data type different to the one in the cache
                if(this.logger != null) {
                    this.logger.log(5, Messages2.CACHE.getModule(this.connection.getLogContext()), "Column [{0}] data type ({1}) mismatches to the data type found in the cache ({2}).", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias(), differentColumnInfo.sourceColumn.getDataType(), differentColumnInfo.cachedColumn.getDataType()});
                }
                // Permission 32 governs type changes; without it the type difference is only
                // logged.
                if(options.allowsSchemaChange(32)) {
                    try {
                        // The new definition takes the source's type and the cache column's name.
                        this.alterColumnType(table, differentColumnInfo.cachedColumn, differentColumnInfo.sourceColumn, options.sizeMultiplier);
                        if(this.logger != null) {
                            this.logger.log(5, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "The column [{0}] data type has been modified from the schema.", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias()});
                        }
                        actionTaken = true;
                    } catch(Exception ex) {
                        if(this.logger != null) {
                            this.logger.log(1, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Unable to modify the column [{0}] data type from the schema. {1}", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias(), StringUtils2.getMessage(ex)});
                        }
                        throw ex;
                    }
                } else {
                    if(this.logger != null) {
                        this.logger.log(2, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Skip the data type alteration for column [{0}].", new Object[]{differentColumnInfo.cachedColumn.getColumnName()});
                    }
                }
            } else if(differentColumnInfo.hasFlag(1)) {
                //
                //Column size different to the one in the cache
                if(this.logger != null) {
                    this.logger.log(2, Messages2.CACHE.getModule(this.connection.getLogContext()), "Column [{0}] size ({1}) mismatches the column size found in the cache ({2}).", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias(), differentColumnInfo.sourceColumn.getColumnSize(), differentColumnInfo.cachedColumn.getColumnSize()});
                }
                // Permission 16 governs size changes. The same alterColumnType call is used, with
                // the cached name and the source's type and size.
                if(options.allowsSchemaChange(16)) {
                    try {
                        this.alterColumnType(table, differentColumnInfo.cachedColumn, differentColumnInfo.sourceColumn, options.sizeMultiplier);
                        if(this.logger != null) {
                            this.logger.log(5, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "The column [{0}] size has been modify from the schema.", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias()});
                        }
                        actionTaken = true;
                    } catch(Exception ex) {
                        if(this.logger != null) {
                            this.logger.log(1, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Unable to modify the column [{0}] size from the schema. {1}", new Object[]{differentColumnInfo.sourceColumn.getColumnAlias(), StringUtils2.getMessage(ex)});
                        }
                        throw ex;
                    }
                } else {
                    if(this.logger != null) {
                        this.logger.log(2, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Skip the column size alteration for column [{0}].", new Object[]{differentColumnInfo.cachedColumn.getColumnName()});
                    }
                }
            }
        }
        //
        //Handle any columns that have been deleted
        for(ColumnInfo deletedColumnInfo : columnDiff.removedColumns) {
            if(this.logger != null) {
                this.logger.log(5, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Column [{0}] in the cache can't be found from the schema.", new Object[]{deletedColumnInfo.getColumnName()});
            }
            // Permission 4 governs drops. Without it the column stays in the table and only a log
            // line is written.
            if(options.allowsSchemaChange(4)) {
                try {
                    this.dropColumn(table, deletedColumnInfo);
                    if(this.logger != null) {
                        this.logger.log(5, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "The column [{0}] has been drop from the schema.", new Object[]{deletedColumnInfo.getColumnAlias()});
                    }
                } catch(Exception ex) {
                    if(this.logger != null) {
                        this.logger.log(1, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Unable to drop the column [{0}] from the schema. {1}", new Object[]{deletedColumnInfo.getColumnAlias(), StringUtils2.getMessage(ex)});
                    }
                    throw ex;
                }
            } else {
                if(this.logger != null) {
                    this.logger.log(2, Messages2.SCHEMA.getModule(this.connection.getLogContext()), "Skip the drop column operation for column [{0}].", new Object[]{deletedColumnInfo.getColumnName()});
                }
            }
        }
        return actionTaken;        
    }
    
    /**
     * Builds one ALTER TABLE ADD holding every column in newColumns, all nullable, rendered
     * through the "Sqlite" builder. Example: VARCHAR size 50 with sizeMultiple 3 becomes "150";
     * size -1 becomes Integer.MAX_VALUE (2147483647).
     */
    protected void addColumns(SqlTable table, ColumnInfo[] newColumns, int sizeMultiple) throws Exception {
        if (table == null || newColumns == null || newColumns.length == 0) {
            throw new Exception("Lack of table name or the column information for adding column.");
        } else {
            SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection<SqlColumnDefinition>();
            for(ColumnInfo newColumn : newColumns) {
                SqlColumnDefinition scd = ColumnDefinitionFactory.create(newColumn);
                scd.IsNullable = true;
                if(newColumn.getDataType() == java.sql.Types.VARCHAR || newColumn.getDataType() == java.sql.Types.CHAR) {
                    if(newColumn.getColumnSize() == -1) {
                        scd.ColumnSize = String.valueOf(Integer.MAX_VALUE); 
                    } else {
                        scd.ColumnSize = "" + (newColumn.getColumnSize() * sizeMultiple);
                    }
                }
                columnDefinitions.add(scd);
            }
            AddColumnAction addColAction = new AddColumnAction(columnDefinitions, false, false);
            SqlAlterTableStatement statement = new SqlAlterTableStatement(false, addColAction);
            statement.setTable(table);
            SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
            SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build(statement)), 1);
            this.logQuery(this.logger, 4, query.getQuery(), null);
            IDataStatement dataStatement = null;
            IResultSet resultSet = null;
            QueryParameterCollection parameters = new QueryParameterCollection();
            try {
                dataStatement = this.connection.createStatement(query);
                resultSet = this.connection.executeQuery(dataStatement, parameters, 0);
            } finally {
                if(resultSet != null) {
                    try {
                        resultSet.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
                if(dataStatement != null) {
                    try {
                        dataStatement.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
            }
        }
    }

    /**
     * Changes a column's type or size in place. For VARCHAR or CHAR the size is scaled as in
     * addColumns. For DECIMAL the factory's values from the source are kept unless the cached
     * precision or scale is larger. Example: cached DECIMAL(18,4) and source DECIMAL(10,6) give
     * ColumnSize "18", while the scale stays as set from the source.
     */
    protected void alterColumnType(SqlTable table, 
                                 ColumnInfo cachedColumn,
                                 ColumnInfo sourceColumn, int sizeMultiple) throws Exception {
        if(table == null || cachedColumn == null || sourceColumn == null) {
            throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale.");
        } else {
            SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection<SqlColumnDefinition>();
            //
            //The definition takes the type of 'sourceColumn' and the name of 'cachedColumn'
            SqlColumnDefinition scd = ColumnDefinitionFactory.create(sourceColumn);
            // The definition keeps the cached column's name, so only the type and size change;
            // renaming is left to renameColumn.
            scd.ColumnName = cachedColumn.getColumnName();
            if(sourceColumn.getDataType() == java.sql.Types.VARCHAR || sourceColumn.getDataType() == java.sql.Types.CHAR) {
                if(sourceColumn.getColumnSize() == -1) {
                    scd.ColumnSize = String.valueOf(Integer.MAX_VALUE);
                } else {
                    scd.ColumnSize = "" + (sourceColumn.getColumnSize() * sizeMultiple);
                }
            } else if(sourceColumn.getDataType() == java.sql.Types.DECIMAL) {
                if(cachedColumn.getPrecision() > sourceColumn.getPrecision()) {
                    scd.ColumnSize = "" + cachedColumn.getPrecision();
                }
                if(cachedColumn.getScale() > sourceColumn.getScale()) {
                    scd.Scale = "" + cachedColumn.getScale();
                }
            }
            columnDefinitions.add(scd);
            AlterColumnAction alterColAction = new AlterColumnAction(columnDefinitions);
            // This statement uses the builder from createBuilder() with no argument rather than
            // the "Sqlite" builder.
            SqlAlterTableStatement statement = new SqlAlterTableStatement(null);
            statement.setTable(table);
            statement.setAlterTableAction(alterColAction);
            SqlBuilder builder = SqlBuilder.createBuilder();
            builder.setStatement(statement);
            SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build()), 1);
            this.logQuery(this.logger, 4, query.getQuery(), null);
            IDataStatement dataStatement = null;
            IResultSet resultSet = null;
            QueryParameterCollection parameters = new QueryParameterCollection();
            try {
                dataStatement = this.connection.createStatement(query);
                resultSet = this.connection.executeQuery(dataStatement, parameters, 0);
            } finally {
                if(resultSet != null) {
                    try {
                        resultSet.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
                if(dataStatement != null) {
                    try {
                        dataStatement.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
            }
        }
    }
 
    /**
     * Renames a column from the cached column's name to the source column's alias, through an
     * ALTER TABLE built with the default builder.
     */
    protected void renameColumn(SqlTable table, 
                                ColumnInfo cachedColumn,
                                ColumnInfo sourceColumn) throws Exception {
        if(table == null || cachedColumn == null || sourceColumn == null) {
            throw new Exception("Lack of the table name or the column information for changing column name.");
        } else {
            SqlGeneralColumn currentTableColumn = new SqlGeneralColumn(cachedColumn.getColumnName());
            SqlGeneralColumn newTableColumn = new SqlGeneralColumn(sourceColumn.getColumnAlias());         
            ReNameColumnAction reNameColAction = new ReNameColumnAction(currentTableColumn, newTableColumn);         
            SqlAlterTableStatement statement = new SqlAlterTableStatement(null);
            statement.setTable(table);
            statement.setAlterTableAction(reNameColAction);
            SqlBuilder builder = SqlBuilder.createBuilder();
            builder.setStatement(statement);
            SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build()), 1);
            IDataStatement dataStatement = null;
            IResultSet resultSet = null;
            QueryParameterCollection parameters = new QueryParameterCollection();
            try {
                dataStatement = this.connection.createStatement(query);
                resultSet = this.connection.executeQuery(dataStatement, parameters, 0);
            } finally {
                if(resultSet != null) {
                    try {
                        resultSet.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
                if(dataStatement != null) {
                    try {
                        dataStatement.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
            }
        }
    }

    /**
     * The column's name is the only field set on the definition, since a drop needs nothing else.
     * The statement is rendered with the "Sqlite" builder.
     */
    protected void dropColumn(SqlTable table, ColumnInfo column) throws Exception {
        String columnName = column.getColumnName(); 
        if(table == null || StringUtils2.isNullOrEmpty(columnName)) {
            throw new Exception("Lack of the table name or the column name for dropping column.");
        } else {
            SqlColumnDefinition scd = new SqlColumnDefinition();
            SqlCollection<SqlColumnDefinition> sqlcolumns = new SqlCollection<SqlColumnDefinition>();
            sqlcolumns.add(scd);
            scd.ColumnName = columnName;
            DropColumnAction dropColAction = new DropColumnAction(sqlcolumns, false);
            SqlAlterTableStatement statement = new SqlAlterTableStatement(false, dropColAction);
            statement.setTable(table);
            SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
            SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build(statement)), 1);
            this.logQuery(this.logger, 4, query.getQuery(), null);
            IDataStatement dataStatement = null;
            IResultSet resultSet = null;
            QueryParameterCollection parameters = new QueryParameterCollection();
            try {
                dataStatement = this.connection.createStatement(query);
                resultSet = this.connection.executeQuery(dataStatement, parameters, 0);
            } finally {
                if(resultSet != null) {
                    try {
                        resultSet.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
                if(dataStatement != null) {
                    try {
                        dataStatement.close();
                    } catch(Exception ex) {
                        ;
                    }
                }
            }
        }
    }

    /**
     * Returns 2 only when both types are in the same family (integer or floating) and the source
     * type sits later in its list than the cached type. Example: source BIGINT, cached INTEGER
     * gives index 3 against 2, so 2 is returned; source SMALLINT with cached INTEGER gives 0.
     * Types from different families or outside the lists, such as VARCHAR against INTEGER, also
     * give 0.
     */
    protected int typeChangeFlag(ColumnInfo currentColumn, ColumnInfo cachedColumn) {
        int currentDataType = currentColumn.getDataType();
        int cachedDataType = cachedColumn.getDataType();
        if(integerTypes == null) {
            integerTypes = new ArrayList<Integer>();
            integerTypes.add(java.sql.Types.TINYINT);
            integerTypes.add(java.sql.Types.SMALLINT);
            integerTypes.add(java.sql.Types.INTEGER);
            integerTypes.add(java.sql.Types.BIGINT);
        }
        if(floatingTypes == null) {
            floatingTypes = new ArrayList<Integer>();
            floatingTypes.add(java.sql.Types.FLOAT);
            floatingTypes.add(java.sql.Types.DOUBLE);
        }
        if(currentDataType != cachedDataType) {
            if(integerTypes.contains(currentDataType) && integerTypes.contains(cachedDataType)) {
                //
                //Flag a change when the current type is further down the list than the cached one
                if(this.isOutOfOrder(currentDataType, cachedDataType, integerTypes)) {
                    return 2;
                }
            } else if(floatingTypes.contains(currentDataType) && floatingTypes.contains(cachedDataType)) {
                //
                //Flag a change when the current type is further down the list than the cached one
                //e.g. a Double column cached as Float
                if(this.isOutOfOrder(currentDataType, cachedDataType, floatingTypes)) {
                    return 2;
                }
            }
        }
        return 0;
    }
    /**
     * Returns 1 when the source needs more room than a cached column of the same type code, unless
     * the destination type looked up for the cached column has no bound. Different type codes
     * always give 0 here; typeChangeFlag deals with those.
     */
    protected int sizeChangeFlag(ColumnInfo currentColumn, ColumnInfo cachedColumn, int sizeMultiple) {
        FunctionParameter p = null;
        String type = null;
        try {
            // Cached columns marked IsLocalDateTime are looked up as DATETIME. A SqlException
            // while reading that flag falls back to the plain type name.
            if (StringUtils2.toBoolean(cachedColumn.getExtraInfo("IsLocalDateTime"), false)) {
                type = "DATETIME";
            } else {
                type = ConnectionContext.getTypeName(cachedColumn.getDataType());
            }
        } catch (SqlException ex) {
            type = ConnectionContext.getTypeName(cachedColumn.getDataType());
        }
        
        try {
            // If the lookup fails, p stays null: the unbounded checks below are skipped and any
            // growth is flagged.
            p = this.connection.lookupType(type, cachedColumn.getColumnSize(),
                       cachedColumn.getPrecision(), cachedColumn.getScale());
        } catch(Exception ex) {
            //No type information available, just carry on
        }

        int targetDataType = currentColumn.getDataType();
        if(targetDataType == cachedColumn.getDataType()) {
            switch(targetDataType) {
                case Types.VARCHAR:
                case Types.CHAR:
                    // The cached size is divided by sizeMultiple to undo the scaling applied at
                    // creation. Example: cached 200 with multiplier 2 gives 100, so a source size
                    // of 120 is flagged and 90 is not. A source size of -1 is never flagged here.
                    if(currentColumn.getColumnSize() != -1
                    && currentColumn.getColumnSize() > (cachedColumn.getColumnSize() / sizeMultiple)) {
                        if(p != null && p.unboundedSize) {
                            return 0;
                        }
                        return 1;
                    }
                    break;
                case Types.DECIMAL:
                    // Growth in either precision or scale counts. Example: source (12,2) against
                    // cached (10,4) is flagged because 12 > 10.
                    if(currentColumn.getPrecision() > cachedColumn.getPrecision()
                    || currentColumn.getScale() > cachedColumn.getScale()) {
                        if(p != null && p.unboundedPrecision) {
                            return 0;
                        }
                        return 1;
                    }
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    // For floating types only precision is compared.
                    if(currentColumn.getPrecision() > cachedColumn.getPrecision()) {
                        if(p != null && p.unboundedPrecision) {
                            return 0;
                        }
                        return 1;
                    }
                    break;
                case Types.TIME:
                case Types.TIMESTAMP:
                    // For TIME and TIMESTAMP only scale is compared.
                    if(currentColumn.getScale() > cachedColumn.getScale()) {
                        if(p != null && p.unboundedPrecision) {
                            return 0;
                        }
                        return 1;
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Builds a ColumnDifference by OR-ing three flags: 4 for a name difference, plus the type flag
     * (2) and size flag (1). Example: name "id", alias "user_id", cached name "id" sets flag 4,
     * which leads syncSchema to rename id to user_id.
     */
    protected ColumnDifference compareColumns(ColumnInfo columnInfo, ColumnInfo cachedColumnInfo, WriteOptions options) {
        int differenceFlags = 0;
    	
        String columnName = columnInfo.getColumnName();
        String columnAlias = columnInfo.getColumnAlias();
        String cacheColumnName = cachedColumnInfo.getColumnName();
        if(!TableBuilder.namesMatch(columnAlias, cacheColumnName, options.nameMatchMode)
        && TableBuilder.namesMatch(columnName, cacheColumnName, options.nameMatchMode)) {
            differenceFlags |= 4;
        }

        //
        //Does the datatype or size differ?
        differenceFlags |= typeChangeFlag(columnInfo, cachedColumnInfo);
        differenceFlags |= sizeChangeFlag(columnInfo, cachedColumnInfo, options.sizeMultiplier);

        return new ColumnDifference(columnInfo, cachedColumnInfo, differenceFlags);
    }

    /**
     * Every message in this class that is written through this helper is skipped quietly when no
     * logger was supplied.
     */
    protected void logMessage(int logLevel, ILogModule module, String logMessage, Object... args) {
        //
        //Avoid null pointer exceptions when no logger is set
        if(this.logger != null) {
            this.logger.log(logLevel, module, logMessage, args);
        }
    }

    /**
     * Joins the parameters as name='value' pairs, using "p" plus the 1-based position for unnamed
     * ones and NULL for null values. Example: an unnamed 5 followed by an unnamed null gives
     * p1='5',p2='NULL'. A null collection gives an empty string.
     */
    protected static String formatParameters(QueryParameterCollection parameters) {
        StringBuffer results = new StringBuffer();
        if(parameters != null) {
            int p = 1;
            for (QueryParameter parameter: parameters) {
                if(results.length() > 0) {
                    results.append(",");
                }
                String paramName = parameter.getName() == null ? "p" + p : parameter.getName();
                String paramValue = parameter.getValueAsString();
                if(paramValue == null) {
                    paramValue = "NULL";
                }
                results.append(paramName).append("=").append("'").append(paramValue).append("'");
                p++;
            }
        }
        return results.toString();
    }
    
    /**
     * Logs the query's original text, and appends an Args part only when formatParameters returns
     * non-empty text.
     */
    protected void logQuery(ILogger logger, int logLevel, SqlParser query, QueryParameterCollection parameters) {
        if(logger != null && query != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(Messages.format("Executing cache query: [{0}]", new Object[] { query.getOriginal() }));
            String paramList = formatParameters(parameters);
            if(!StringUtils2.isNullOrEmpty(paramList)) {
                sb.append(" ").append(Messages.format("Args: [{0}].", new Object[] {paramList}));
            }
            logger.log(logLevel, Messages2.CACHE.getModule(this.connection.getLogContext()), sb.toString());
        }
    }

    /**
     * Determine the action we should use with replicate or incremental
     */
    private int chooseAction(ILogger logger, SqlTable table, TableState state, int action, WriteOptions options) {
        // In history mode historyInsertOnly picks ACTION_INSERT_ONLY, otherwise ACTION_BULK_LOAD.
        if(options.historyMode) {
            //choose appropriate history mode action
            return options.historyInsertOnly ? ACTION_INSERT_ONLY : ACTION_BULK_LOAD;
        } else if(action == ACTION_BULK_LOAD  || action == ACTION_UPSERT) {
            // && binds tighter than ||, so the key scan runs when the table was neither created
            // nor truncated in this run, or when forceKeyCheck is set.
            if(!state.tableCreated && !state.tableTruncated || options.forceKeyCheck) {
                //
                //Table existed previously, thus we may have primary keys
                boolean hasPrimaryKeys = false;
                // Keys are read from state.columns, the list already cleaned by discardReadOnly,
                // so only key flags coming from the destination's columns count here.
                for(ColumnInfo column : state.columns) {
                    if(column.getIsKey()) {
                        hasPrimaryKeys = true;
                        break;
                    }
                }
                // A table without keys can still merge when the connection supports merge,
                // bulkMode is 1 and keyColumns is non-empty. In every other keyless case rows
                // are only inserted.
                if(!hasPrimaryKeys && !(connection.capabilities.supportsMerge && options.bulkMode == 1 && options.keyColumns != null && options.keyColumns.length > 0 )){
                    //
                    //There are no primary keys, so rows can only be inserted.
                    if(logger != null) {
	                    // The table name is formatted with square brackets for the log message.
	                    Object[] argv = {table.getFullName('[', ']')};
	                    logger.log(5, Messages2.OPTIMIZER.getModule(this.connection.getLogContext()),
	                               "Optimize the action to Insert Only since there's no primary key found in the table '{0}'",
	                               argv);
                    }
                    return ACTION_INSERT_ONLY;
                }else {
                	// A keyed table, or a keyless one that qualifies for merge, switches to merge
                	// only when replicating. Otherwise execution falls through and the original
                	// action is returned.
                	if(options.isReplicating){
                		return ACTION_MERGE;
                	}
                }
            } else {
                //
                //Table has just been created or emptied, so we can INSERT
                return ACTION_INSERT_ONLY;
            }
        }
        //
        //Otherwise keep the original action
        return action;
    }    
    
    /**
     * Result of diffColumns: source columns absent from the cache, cached columns no source column
     * matched, and matched pairs with nonzero flags.
     */
    class ColumnDiff {
        public ColumnInfo[] newColumns;
        public ColumnInfo[] removedColumns;
        public ColumnDifference[] changedColumns;
    }

    /**
     * Per-table state shared by replicateRows, ensureTableColumns, truncateTable, transferRows and
     * chooseAction. It lives for one call, or across calls when keepState is set.
     */
    class TableState {
        /**
         * Backup taken by ensureTableColumns (drop path) or truncateTable. It is restored when a
         * transfer fails and released when state is discarded.
         */
        public TableBackup cache = null;
        public ColumnInfo[] columns = null;
        /**
         * One entry per column position from mapColumnIndexes; -1 marks a position with no entry
         * in columns.
         */
        public Integer[] columnIndexes = null;
        public boolean tableExists = false;
        /**
         * tableCreated and tableTruncated record work done in this run; transferRows and
         * chooseAction use them to avoid a redundant truncate or key scan.
         */
        public boolean tableCreated = false;
        public boolean tableTruncated = false;
    }
    
    /**
     * Each source column is matched against the cache by alias first, then by name, using
     * nameMatchMode. Each matched cached column is removed from a working copy, so what remains at
     * the end is the removed set. Example: source [a, b] and cache [a, c] give new [b] and removed
     * [c]; a is listed as changed only if compareColumns sets a flag.
     */
    private ColumnDiff diffColumns(ColumnInfo[] columns, ColumnInfo[] cachedColumns, WriteOptions options) throws Exception{
        //
        //Get the differences in the source table now and the version in the cache
        List<ColumnInfo> newColumns = new ArrayList<ColumnInfo>();
        List<ColumnDifference> changedColumns = new ArrayList<ColumnDifference>();
        TableMetadata2 columnList = new TableMetadata2(cachedColumns);

        int pos;
        //
        //Check each column for changes
        for(ColumnInfo columnInfo : columns) {
            
            pos = TableBuilder.indexOf(cachedColumns, columnInfo.getColumnAlias(), options.nameMatchMode);
            if(pos == -1) {
                //
                //Not found by alias, try the column name
                pos = TableBuilder.indexOf(cachedColumns, columnInfo.getColumnName(), options.nameMatchMode);
            }
            
            if(pos > -1) {
                //
                //Column is present in the cache
                ColumnInfo cachedColumnInfo = cachedColumns[pos];
                ColumnDifference difference = compareColumns(columnInfo, cachedColumnInfo, options);
                columnList.remove(cachedColumnInfo);
                // Matched columns with all flags zero are identical for this purpose and are left
                // out of changedColumns.
                if(difference.flags > 0) {
                    changedColumns.add(difference);
                }
            } else {
                //
                //New column
                newColumns.add(columnInfo);
            }
        }
        ColumnDiff columnDiff = new ColumnDiff();
        columnDiff.newColumns = newColumns.toArray(new ColumnInfo[newColumns.size()]);
        columnDiff.changedColumns = changedColumns.toArray(new ColumnDifference[changedColumns.size()]);
        columnDiff.removedColumns = columnList.toArray();
        
        return columnDiff;
    }
    
    /**
     * Both types are expected to be in the list; callers check contains first, so indexOf never
     * returns -1 here.
     */
    private boolean isOutOfOrder(int currentType, int cachedType, List<Integer> listOfTypes) {
        
        if(listOfTypes.indexOf(currentType) > listOfTypes.indexOf(cachedType)) {
          return true;
        }
        return false;
    }

    /**
     * Mode 2 is checked first and picks a transferer by action, rejecting any other code. Mode 4
     * ignores the action: history mode gets TempTableBulkLoader and everything else gets
     * CsvBatchTransfer. With neither mode the method throws.
     */
    private TempTableBase createRowTransferer(WriteOptions options, int action) throws Exception {
        if(options.hasMode(2)) {
            switch(action) {
                case ACTION_BULK_LOAD:
                    return new TempTableBulkLoader(this.connection, this.logger, this.transferMode);
                case ACTION_UPSERT:
                    return new UpsertTransfer(this.connection, this.logger, this.transferMode);
                case ACTION_INSERT_ONLY:
                    return new InsertOnlyTransfer(this.connection, this.logger, this.transferMode);
                case ACTION_REPLACE:
                    return new TempTableInserter(this.connection, this.logger, this.transferMode);
                case ACTION_UPDATE:
                    return new UpdateTransfer(this.connection, this.logger, this.transferMode);
                case ACTION_MERGE:
                	return new MergeTransfer(this.connection, this.logger, this.transferMode);
                default:
                    throw new Exception("Unable the transfer rows because the 'Bulk Write Mode' is not supported.");
            }
        } else if(options.hasMode(4)) {
            if(options.historyMode) {
                return new TempTableBulkLoader(this.connection, this.logger, this.transferMode);
            } else {
                return new CsvBatchTransfer(this.connection, this.logger, this.transferMode);
            }
        }
        throw new Exception("Unable the transfer rows because the 'Bulk Transfer Action' is not supported.");
    }
    
    /**
     * Works out the column list for the replace action without issuing any DDL. With no cached
     * columns, or with mode 1 plus schema-change permission 1, the source columns are mapped to
     * system types. Otherwise permitted differences are applied to a copy of the cached list.
     */
    private ColumnInfo[] mergeColumns(ColumnInfo[] columns, ColumnInfo[] cachedColumns, WriteOptions options) throws Exception {
        //adjust the list of columns returned to include all cached columns along with any additional ones from the source
        //
        //If table isn't actually present then we don't need to try and merge different column versions                 
        if(cachedColumns == null || cachedColumns.length == 0) {
            //
            //Table doesn't exist, so use the columns we have got
            return withSystemTypes(columns);
        } else {
            //
            //We have some columns to work with in the destination, apply the schema change options
            if(options.hasMode(1)
            && options.allowsSchemaChange(1)) {
                //
                //Columns are refreshed and the table may be dropped, so use the source columns
                return withSystemTypes(columns);
            }
            //
            //Get the difference between the two sets of columns
            ColumnDiff columnDiff = diffColumns(columns, cachedColumns, options);
            //
            //Apply the changes we've been asked to apply
            TableMetadata2 columnList = new TableMetadata2(cachedColumns);
            // New columns are appended to the list when permission 2 allows it. Without that
            // permission the first new column ends the run.
            for(ColumnInfo newColumnInfo : columnDiff.newColumns) {
                //
                //New column
                if(options.allowsSchemaChange(2)) {
                    columnList.add(newColumnInfo);
                } else {
                    //
                    //We're not allowed to add the column to the table
                    throw ExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
                }
            }
            //
            //Determine which column changes we're going to apply
            for(ColumnDifference differentColumnInfo : columnDiff.changedColumns) {
                // The rename replaces the entry with a copy built from the cached column's own
                // fields, so it keeps the cached name and alias. A disallowed rename skips the
                // type and size handling through continue, as in syncSchema.
                if(differentColumnInfo.hasFlag(4)) {
                    //
                    //Column name difference
                    if(options.allowsSchemaChange(8)) {                        
                        ColumnInfo cachedColumnInfo = differentColumnInfo.cachedColumn;
                        //
                        //Replace the column entry
                        int pos = columnList.indexOf(cachedColumnInfo);
                        if(pos > -1) {
                            columnList.set(pos, ColumnInfo.createFrom(cachedColumnInfo, cachedColumnInfo.getOrdinal(), cachedColumnInfo.getCatalogName(),
                                                                                       cachedColumnInfo.getSchemaName(), cachedColumnInfo.getTableName(),
                                                                                       cachedColumnInfo.getTableAlias(), cachedColumnInfo.getColumnName(),
                                                                                       cachedColumnInfo.getColumnAlias(), cachedColumnInfo.getDataType(),
                                                                                       cachedColumnInfo.getBinaryDataType(),
                                                                                       cachedColumnInfo.getColumnSize(), cachedColumnInfo.getPrecision(),
                                                                                       cachedColumnInfo.getScale(), cachedColumnInfo.getIsDbGenerated(),
                                                                                       cachedColumnInfo.getIsOwnedByDB(),
                                                                                       cachedColumnInfo.getIsHidden(), cachedColumnInfo.getIsNullable(),
                                                                                       cachedColumnInfo.getIsReadonly(), cachedColumnInfo.getIsKey(),
                                                                                       cachedColumnInfo.getIsAutoIncrement(), cachedColumnInfo.getDescription(),
                                                                                       cachedColumnInfo.getReference()));
                        }
                    } else {
                        continue;
                    }
                }
                //
                //Calculate the correct size we should be using
                int correctColumnSize = differentColumnInfo.sourceColumn.getDataType() == java.sql.Types.VARCHAR || differentColumnInfo.sourceColumn.getDataType() == java.sql.Types.CHAR ? differentColumnInfo.sourceColumn.getColumnSize() * options.sizeMultiplier : differentColumnInfo.sourceColumn.getColumnSize();
                // The size computed just above is the source size scaled by sizeMultiplier for
                // VARCHAR or CHAR sources, for example 40 × 2 = 80, and the source size unchanged
                // for other types.
                if(differentColumnInfo.hasFlag(2)) {
                    //
                    //Column data type difference
                    if(options.allowsSchemaChange(32)) {                        
                        // The replacement takes the source's data type, binary type, size,
                        // precision and scale, but keeps the cached column's identity and flags.
                        ColumnInfo cachedColumnInfo = differentColumnInfo.cachedColumn;
                        //
                        //Update size of the column and the type
                        int pos = columnList.indexOf(cachedColumnInfo);
                        if(pos > -1) {
                            columnList.set(pos, ColumnInfo.createFrom(cachedColumnInfo, cachedColumnInfo.getOrdinal(), cachedColumnInfo.getCatalogName(),
                                                                                       cachedColumnInfo.getSchemaName(), cachedColumnInfo.getTableName(),
                                                                                       cachedColumnInfo.getTableAlias(), cachedColumnInfo.getColumnName(),
                                                                                       cachedColumnInfo.getColumnAlias(), differentColumnInfo.sourceColumn.getDataType(),
                                                                                       differentColumnInfo.sourceColumn.getBinaryDataType(),
                                                                                       correctColumnSize, differentColumnInfo.sourceColumn.getPrecision(),
                                                                                       differentColumnInfo.sourceColumn.getScale(), cachedColumnInfo.getIsDbGenerated(),
                                                                                       cachedColumnInfo.getIsOwnedByDB(),
                                                                                       cachedColumnInfo.getIsHidden(), cachedColumnInfo.getIsNullable(),
                                                                                       cachedColumnInfo.getIsReadonly(), cachedColumnInfo.getIsKey(),
                                                                                       cachedColumnInfo.getIsAutoIncrement(), cachedColumnInfo.getDescription(),
                                                                                       cachedColumnInfo.getReference()));
                        }
                    }
                } else if(differentColumnInfo.hasFlag(1)) {
                    //
                    //Column size difference
                    if(options.allowsSchemaChange(16)) {                        
                        // Only the size is replaced; the cached type, precision and scale are
                        // kept.
                        ColumnInfo cachedColumnInfo = differentColumnInfo.cachedColumn;
                        //
                        //Update size of the column
                        int pos = columnList.indexOf(cachedColumnInfo);
                        if(pos > -1) {
                            columnList.set(pos, ColumnInfo.createFrom(cachedColumnInfo, cachedColumnInfo.getOrdinal(), cachedColumnInfo.getCatalogName(),
                                                                                       cachedColumnInfo.getSchemaName(), cachedColumnInfo.getTableName(),
                                                                                       cachedColumnInfo.getTableAlias(), cachedColumnInfo.getColumnName(),
                                                                                       cachedColumnInfo.getColumnAlias(), cachedColumnInfo.getDataType(),
                                                                                       cachedColumnInfo.getBinaryDataType(),
                                                                                       correctColumnSize, cachedColumnInfo.getPrecision(),
                                                                                       cachedColumnInfo.getScale(), cachedColumnInfo.getIsDbGenerated(),
                                                                                       cachedColumnInfo.getIsOwnedByDB(),
                                                                                       cachedColumnInfo.getIsHidden(), cachedColumnInfo.getIsNullable(),
                                                                                       cachedColumnInfo.getIsReadonly(), cachedColumnInfo.getIsKey(),
                                                                                       cachedColumnInfo.getIsAutoIncrement(), cachedColumnInfo.getDescription(),
                                                                                       cachedColumnInfo.getReference()));
                        }
                    }
                }
            }
            //
            //Handle any columns that have been deleted
            for(ColumnInfo deletedColumnInfo : columnDiff.removedColumns) {
                // Removed columns leave the list only when permission 4 allows it; otherwise they
                // stay in the returned columns.
                if(options.allowsSchemaChange(4)) {
                    columnList.remove(deletedColumnInfo);
                }
            }            

            return columnList.toArray();
        }
    }
    
    /**
     * Maps each column to the destination's type through lookupType and formatTypeInfo. Aliases
     * are preferred over names for both column and table. Example: with dataTypeInfo[1] "255" and
     * dataTypeInfo[2] empty, size and precision both become 255 and scale -1; "MAX" sets all three
     * to -1.
     */
    private ColumnInfo[] withSystemTypes(ColumnInfo[] columns) throws Exception {
        ColumnInfo[] sysTypes = new ColumnInfo[columns.length];
        for(int i = 0; i < columns.length; i++) {
            ColumnInfo columnInfo = columns[i];
            String aliasColumnName = (columnInfo.getColumnAlias() == null )? columnInfo.getColumnName() : columnInfo.getColumnAlias();
            String aliasTableName = (columnInfo.getTableAlias() == null) ? columnInfo.getTableName() : columnInfo.getTableAlias();
            int dataType = -1;
            String type = null;
            try {
                // IsLocalDateTime columns are looked up as DATETIME, the same rule sizeChangeFlag
                // uses.
                if (StringUtils2.toBoolean(columnInfo.getExtraInfo("IsLocalDateTime"), false)) {
                    type = "DATETIME";
                } else {
                    type = ConnectionContext.getTypeName(columnInfo.getDataType());
                }
            } catch (SqlException ex) {
                type = ConnectionContext.getTypeName(columnInfo.getDataType());
            }
            // Unlike in sizeChangeFlag, a lookupType failure here is not caught and reaches the
            // caller.
            FunctionParameter p = this.connection.lookupType(type, columnInfo.getColumnSize(),
                                         columnInfo.getPrecision(), columnInfo.getScale());
            String[] dataTypeInfo = ConnectionContext.formatTypeInfo(p, columnInfo.getColumnSize(),
                                                         columnInfo.getPrecision(), columnInfo.getScale());
            int columnSize;
            int precision;
            int scale;
            if(StringUtils2.areEqual("MAX", dataTypeInfo[1])) {
                columnSize = -1;
                precision = -1;
                scale = -1;
            } else {
                columnSize = StringUtils2.toInt(dataTypeInfo[1], -1);
                precision = StringUtils2.toInt(dataTypeInfo[1], -1);
                scale = StringUtils2.isNullOrEmpty(dataTypeInfo[2]) ? -1 : StringUtils2.toInt(dataTypeInfo[2], -1);
            }
            // Key/value pairs for the new column's extra info. IsLocalDateTime is set to "true" or
            // "false" by comparing p.typeCode with a fixed code, under the same key name this
            // class reads through getExtraInfo.
            List<String> metaData = new ArrayList<String>();
            metaData.add("SystemDataType");
            metaData.add(p.typeName);
            metaData.add("IsLocalDateTime");
            metaData.add((p.typeCode == 132183) + "");

            // The alias-based table and column names fill the name slots, and the data type comes
            // from the looked-up type rather than the source column.
            ColumnInfo sysColumn = new ColumnInfo(
                                    columnInfo.getOrdinal(),
                                    columnInfo.getCatalogName(),
                                    columnInfo.getSchemaName(),
                                    aliasTableName,
                                    aliasColumnName,
                                    p.getSqlType(),
                                    columnInfo.getBinaryDataType(),
                                    columnSize, 
                                    precision,
                                    scale,
                                    columnInfo.getIsDbGenerated(),
                                    columnInfo.getIsOwnedByDB(),
                                    columnInfo.getIsHidden(),
                                    columnInfo.getIsNullable(),
                                    columnInfo.getIsReadonly(),
                                    columnInfo.getIsKey(),
                                    columnInfo.getIsAutoIncrement(),
                                    columnInfo.getDescription(),
                                    columnInfo.getReference(),
                                    metaData);
            sysTypes[i] = sysColumn;
        }
        return sysTypes;
    }
    
    /**
     * True as soon as any column is named exactly _cdatasync_start, _cdatasync_end or
     * _cdatasync_active.
     */
    private boolean hasSyncColumns(ColumnInfo[] columns) {
        for(int i = 0; i < columns.length; i++) {
            String columnName = columns[i].getColumnName();
            if (StringUtils2.areEqual(columnName, "_cdatasync_start")||StringUtils2.areEqual(columnName, "_cdatasync_end")||StringUtils2.areEqual(columnName, "_cdatasync_active")){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Drops read-only columns. A column that is not a key, not listed in keyColumns and not
     * nullable is copied with nullable forced to true; every other column is kept as it is.
     * Example: a NOT NULL non-key column "name" comes back nullable, while a NOT NULL key "id"
     * stays unchanged. Null input is returned unchanged.
     */
    private ColumnInfo[] discardReadOnly(ColumnInfo[] mergedInfos, String[] keyColumns, ILogger logger) {
        if(mergedInfos == null) {
            return mergedInfos;
        }
        
        ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        
        for (int i = 0; i < mergedInfos.length; i++) {
            ColumnInfo col = mergedInfos[i];
            if (col.getIsReadonly()){
                if(logger != null){
                    logger.log(5, "Discard the readOnly column: " + col.getColumnName(), "");
                }
            }else if(!col.getIsKey() && !StringUtils2.contains(keyColumns, col.getColumnName()) && !col.getIsNullable()) {
                columns.add(ColumnInfo.createFrom(col, col.getOrdinal(), col.getCatalogName(), col.getSchemaName(), col.getTableName(), col.getTableAlias(), col.getColumnName(), col.getColumnAlias(), col.getDataType(), 
                        col.getBinaryDataType(), col.getColumnSize(), col.getPrecision(), col.getScale(), col.getIsDbGenerated(), col.getIsOwnedByDB(), col.getIsHidden(), true, col.getIsReadonly(), 
                        col.getIsKey(), col.getIsAutoIncrement(), col.getDescription(), col.getReference()));
            }else {
                columns.add(col);
            }
        }
        return columns.toArray(new ColumnInfo[0]);
    }

}
