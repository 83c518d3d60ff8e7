/*
 * Runs an INSERT by one of four paths chosen from the statement and options. prepareInsert checks
 * and normalizes the parsed statement, re-resolves the target table when normalization changed it,
 * runs the optional column checks and sets insertMode. executeInternal then sends execution down
 * one path: the whole statement as one query, a temporary BulkRows table followed by INSERT ...
 * SELECT, one queued parameterized statement per row on the batch operation manager, or one
 * executed parameterized statement per row. processResult records the outcome in ResultInfo and
 * returns only the affected row count. The paths share the table, parser, query and cached
 * columnInfos fields.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataMetadata;
import cdata.sql.IResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.TableInfo;

import java.io.InputStream;
import java.sql.Types;
import java.util.List;
import java.util.Vector;

class InsertStatementExecutor extends PreparedCommand
{
  /**
   * Values for insertMode; executeInternal sends any value other than NONE, BULK and BATCH_MANAGER
   * down the row-by-row path, which is where MODE_MULTIPLE goes.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_BULK = 1;
  public static final int MODE_MULTIPLE = 2;
  public static final int MODE_BATCH_MANAGER = 3;

  /**
   * Stays MODE_NONE unless prepareInsert runs on a context that is not query-only.
   */
  protected int insertMode;
  /**
   * Option key whose string value, when set, overrides the mode that selectInsertMode picks from
   * the statement.
   */
  protected DbOptions insertOptimization;
  /**
   * Filled by loadColumnInfos on its first call and returned as is on later calls.
   */
  protected ColumnInfo[] columnInfos;
  /**
   * When set, executeBatchInsert clears each row's parameter collection right after queuing it.
   */
  protected boolean preBuildParameters = false;
  /**
   * 0 means not yet resolved. getNullMode fills it on first use.
   */
  protected int cachedNullMode = 0;
  /**
   * When set, a failed column metadata load falls back to column infos built from the statement's
   * own values instead of failing.
   */
  protected boolean insertWithoutCreateTable = false;

  /**
   * Starts without a special mode; the override option key can be changed by subclasses before
   * determineInsertMode reads it.
   */
  public InsertStatementExecutor() {
    this.insertMode = MODE_NONE;
    this.insertOptimization = DbOptions.InsertOptimizationBehavior;
  }

  @Override
  public void configure() {
    super.configure();
    insertWithoutCreateTable = context.getBooleanOption(DbOptions.SupportInsertWithoutCreateTable, false);
    // Turned on only when the OptimizationEtc list option contains the PreBuildBatchParameters
    // item.
    if(StringUtils2.contains(context.getListOption(DbOptions.OptimizationEtc, (String[]) null),"PreBuildBatchParameters")) {
      preBuildParameters = true;
    }
  }

  @Override
  public void release() throws Exception {
    // For INSERT ... SELECT with dropTempTable set, the SELECT's source table is dropped from
    // BulkRows if it still exists, before the base release runs.
    if(hasInsertSelect()) {
      if(dropTempTable) {
        BulkRows bulkRows = context.getBulkRows();
        SqlTable iTable = getInsertTable();
        if(iTable != null && bulkRows.tableExists(iTable)) {
          bulkRows.dropTable(iTable);
        }
      }
    }
    super.release();
  }
  
  public int getInsertMode() {
    return this.insertMode;
  }

  @Override
  protected IResultSet executeInternal() throws Exception {
    IResultSet result = null;

    // Each branch returns the result of its path unchanged; processResult later reduces it to a
    // row count.
    if(insertMode == MODE_NONE) {
      result = executeSelect();
    } else if(insertMode == MODE_BULK) {
      result = executeDirectInsert();
    } else if(insertMode == MODE_BATCH_MANAGER) {
      result = executeBatchInsert();
    } else {
      // MODE_MULTIPLE and any unrecognized mode value both go row by row.
      result = executeRowByRow();
    }

    return result;
  }

  /**
   * Runs the statement whole. A query built on an earlier run is reused when a prepared handle
   * exists; otherwise the table is resolved and a new query is built and kept in the query field
   * for later runs.
   */
  protected IResultSet executeSelect() throws Exception {
    IResultSet result = null;
    IDataAccess da = getDataAccess();

    try {
      if(query != null && preparedHandle != null) {
        result = da.executeQuery(query, this.parameters, executionOptions);
      } else {
        table = resolveTable();
        SQLQuery queryString = prepareQuery(da, new SQLQuery(parser, sqlContext, null, getQuerySettings()));
        query = queryString;
        result = da.executeQuery( queryString, this.parameters, executionOptions);
      }
    } catch(Exception sqle) {
      // Update the error info.
      if(context.getBooleanProperty("UpdateLastResultInfo", false)) {
        if(!hasInsertSelect()) {
          BulkRows bulkRows = context.getBulkRows();
          clearResultInfo();
          
          int columnCount = bulkRows.getResultInfoColumns().size();
          // Fixed leading slots: "false" for success, the exception message in the third slot and
          // "0" in the fifth; the rest stay null.
          Vector row = new Vector();
          row.add("false");
          row.add(null);
          row.add(StringUtils2.getMessage(sqle));
          row.add(null);
          row.add("0");
          
          // Pads with nulls so the row has as many values as the result info table has columns,
          // e.g. five fixed values plus three nulls for eight columns.
          while(row.size() < columnCount) {
            row.add(null);
          }
          bulkRows.replaceRows(BulkRows.RESULT_INFO_TABLE, row);
        }
      }
      throw sqle;
    } finally {
      // Runs on success and on failure, so the INSERT ... SELECT source table never outlives this
      // call when dropTempTable is set.
      if(dropTempTable) {
        if(hasInsertSelect()) {
          BulkRows bulkRows = context.getBulkRows();
          SqlTable iTable = getInsertTable();
          if(iTable != null && bulkRows.tableExists(iTable)) {
            bulkRows.dropTable(iTable);
          }
        }
      }
    }

    try {
      // Invalidates cached metadata for the table only after a successful run.
      updateCache();
    }
    catch (Exception ce) {
      // The open result is closed before the failure propagates; an error while closing is ignored
      // so the original one surfaces.
      if (result != null) {
        try {
          result.close();
        }
        catch (Exception ce2) {
        }
      }
      throw ce;
    }

    return result;
  }

  @Override
  protected void resetState() throws Exception {
    // An INSERT ... SELECT starts each run with an empty or freshly created result info table.
    if(hasInsertSelect()) {
      clearResultInfo();
    }
    super.resetState();
  }

  @Override
  protected void validateStatement() throws Exception {
    // Query-only contexts skip statement checks here, as prepareInsert also does.
    if(!context.isQueryOnly()) {
      checkStatement();
    } 
  }

  @Override
  protected void prepareInsert() throws Exception {
    // The steps run in order: check, normalize, view check, optional column checks, then the mode,
    // since the mode depends on the final statement.
    if(!context.isQueryOnly()) {
      // Validate
      checkStatement();
      if(normalizeStatement()) {
        // Normalization may rewrite the statement, so the target table is resolved again from it.
        table = resolveTable();
      }
      
      if(checkViews) {
        checkViewUpdate();
      }

      // The ValidateInsertColumns list names which of the ReadOnly, Nullable and NotExists checks
      // run.
      String[] optValidateInsColumns = context.getListOption(DbOptions.ValidateInsertColumns, (String[]) null);
      if (optValidateInsColumns != null && optValidateInsColumns.length > 0) {
        // Both validations use loadColumnInfos, so metadata is read once and shared with the later
        // execution paths.
        validateInsertColumns(parser.getInsert(),  loadColumnInfos(getMetadata()), optValidateInsColumns);
      }
  
      if (context.getBooleanOption(DbOptions.ValidateColumnType, false)) {
        validateColumnTypes(parser.getInsert(),  loadColumnInfos(getMetadata()));
      }
      
      if(hasInsertSelect()) {
        SqlInsertStatement insertStatement = parser.getInsert();
        // Only checked when the insert names its columns, e.g. INSERT INTO t (a, b) SELECT x FROM
        // s fails with 2 columns against 1 value.
        if(insertStatement.getColumns().size() > 0) {
          if(insertStatement.getColumns().size() != insertStatement.getSelect().getColumns().size()) {
            throw ExceptionFactory.create("Core", "Column count does not match value count.", new Object[0]);
          }
        }
      }
      
      insertMode = determineInsertMode();
    }
  }

  @Override
  protected void checkPreconditions() throws Exception {
    super.checkPreconditions();
    
    // A read-only data source refuses every statement that is not query-only.
    if(context.getBooleanProperty("readonly", false)) {
      if(!context.isQueryOnly()) {
        throw ExceptionFactory.create("ExecuteException", "The read-only data source supports only SELECT queries.", new Object[0]);
      }
    }

    // When provider support is checked and the context does not report this feature, any parsed
    // INSERT is refused.
    if(checkProviderSupport) {
      if(!context.supportsFeature(2)) {
        if(parser.getInsert() != null) {
          throw ExceptionFactory.create("InsertStatement", "The provider does not allow the \"{0}\" operation.", new Object[] { "INSERT" });
        }
      }
    }

    // If the API mode is not Batch, an error occurs when executing insert select statement.
    if (!context.isQueryOnly() && hasInsertSelect()) {
      // INSERT ... SELECT needs the General batch operation mode or a BULK_INSERT batch
      // capability, as isBatchMode tests.
      if (!isBatchMode()) {
        throw ExceptionFactory.create("", ExceptionFactory.localize("Batch operations are not supported."), new Object[] {});
      }
    }
  }

  @Override
  protected IResultSet processResult(IResultSet insertResult) throws Exception {
    // Log result message.
    IResultSet result = super.processResult(insertResult);
    
    ResultInfo resultInfo = context.getResultInfo();
    // The entry is recorded before the result is closed below, so ResultInfo sees the open result.
    resultInfo.record(table, parser, result);
    
    if(context.getBooleanProperty("UpdateLastResultInfo", false)) {
      // The result info table is rebuilt from ResultInfo entries, one row per entry, except for
      // INSERT ... SELECT.
      if(!hasInsertSelect()) {
        clearResultInfo();
        
        BulkRows bulkRows = context.getBulkRows();
        List resultList = resultInfo.getEntries();
        for(int i=0;i<resultList.size();i++) {
          MimeEntry entry = (MimeEntry)resultList.get(i);
          Vector row = new Vector();
          row.add("true");
          row.add(null);
          row.add(null);
          row.add(null);
          // Each row carries the total affected row count from ResultInfo, not a per-entry count.
          row.add(resultInfo.getAffectedRows() + "");
          // Load ResultInfo columnNames.
          List resultinfoColumns = bulkRows.getResultInfoColumns();
          // Columns from the sixth on are filled from the entry by column name; the first five are
          // the fixed values above.
          for(int j=5;j<resultinfoColumns.size();j++) {
            row.add(entry.getValue(((ColumnInfo)resultinfoColumns.get(j)).getColumnName()));
          }
          bulkRows.replaceRows(BulkRows.RESULT_INFO_TABLE, row);
        }
      }
    }
    
    int rowsAffected = 0;
    // The result is closed even when reading the count fails, and only the count is returned in a
    // new result.
    try {
      rowsAffected = result.getRowsAffected();
    } finally {
      result.close();
    }
    
    return new ResultSetBuilder(context, null).setRowsAffected(rowsAffected).build();
  }

  @Override
  public boolean normalizeStatement() throws Exception {
    // Query-only contexts skip the StatementNormalizer; a change it makes refreshes the parser.
    if (!context.isQueryOnly()) {
      StatementNormalizer normalizer = new StatementNormalizer(context);
      // Column metadata is loaded for the normalizer only when AllowNormalizeBitAsBool is on.
      if (context.getBooleanProperty("AllowNormalizeBitAsBool", false)) {
        normalizer.setColumnInfos( loadColumnInfos(getMetadata()));
      }
      if (normalizer.modify(parser)) {
        refreshParser(parser);
      }
    }

    boolean modified = rewriteAsteriskSelect();
    // Configured normalization options are used when present, else the defaults.
    NormalizationOption normalization=NormalizationOption.buildNormalizationOption(hasNormalizationOptions() ? (String[])connection.getOption(DbOptions.NormalizationOptions) : NormalizationOption.DEFAULT_NORMALIZATIONS);
    applyNormalization(parser, normalization);
    // Using |= keeps every later step running after an earlier one reports a change; prepareInsert
    // uses the combined flag to re-resolve the table.
    modified |= normalization.normalizeResolveObjectNames();
    modified |= super.normalizeStatement();
    return modified;
  }

  // ------------------------------------------------------------------------------
  // "Insert Select ..."
  protected boolean hasInsertSelect() {
    // Have a table and have a select statement.
    if(parser != null && parser.getInsert() != null && parser.getInsert().getSelect() != null) {
      return true;
    }
    // A missing parser, insert or SELECT gives false rather than an exception.
    return false;
  }

  protected SqlTable getInsertTable() {
    // Have a table and have a select statement.
    if(parser != null && parser.getInsert() != null && parser.getInsert().getSelect() != null) {
      // This source table is what release and executeSelect drop when dropTempTable is set.
      return parser.getInsert().getSelect().getTable();
    }
    return null;
  }

  /**
   * True when BatchOperationMode is "General" in any letter case, or when the statement's batch
   * capabilities include BULK_INSERT.
   */
  protected boolean isBatchMode() {
    return StringUtils2.equalsIgnoreCase("General", context.getStringOption(DbOptions.BatchOperationMode)) || 
        StringUtils2.containsItem(context.getBatchCapabilities(parser.getStatement()), "BULK_INSERT");
  }
  // ------------------------------------------------------------------------------

  protected String buildInsertSelectSql(SqlCollection<SqlColumn> resolvedColumns, ColumnInfo[] columnInfos) throws Exception {
    // Produces INSERT INTO target (cols) SELECT cols FROM the temporary table that SqlUtilities
    // derives from the target, with the same column text in both lists; e.g. columns a, b copy a,
    // b from the temporary table into the target.
    SqlBuilder builder = SqlBuilder.createBuilder();
    String columns = builder.buildColumns(resolvedColumns);
    StringBuilder sqlBuilder = new StringBuilder();
    
    sqlBuilder.append("INSERT INTO ").append(builder.buildTable(table)).append(" (").append(columns).append(") ")
      .append("SELECT ").append(columns).append(" FROM ")
      .append(builder.buildTable(SqlUtilities.buildTempTable(table)));
    
    return sqlBuilder.toString();
  }

  protected int determineInsertMode() throws Exception {
    // INSERT ... SELECT always runs whole, ignoring the override option.
    if(hasInsertSelect()) {
      return MODE_NONE;
    }

    int mode = selectInsertMode(getMetadata(), parser.getStatement());
    // The override text is matched ignoring case; an unknown value leaves the statement-based mode
    // in place.
    String insBehavior = context.getStringOption(insertOptimization);

    if (!StringUtils2.isEmpty(insBehavior)) {
      if (StringUtils2.equalsIgnoreCase(insBehavior, "NONE")) {
        mode =MODE_NONE;
      } else if (StringUtils2.equalsIgnoreCase(insBehavior, "BULK")) {
        mode = MODE_BULK;
      } else if (StringUtils2.equalsIgnoreCase(insBehavior, "MULTIPLE")) {
        mode = MODE_MULTIPLE;
      } else if (StringUtils2.equalsIgnoreCase(insBehavior, "BATCH_MANAGER")) {
        mode = MODE_BATCH_MANAGER;
      } 
    }

    // The other modes name the columns and read each value from the statement itself, so a
    // statement without a column list, or with parameters, runs whole.
    if (parser.getInsert().getColumns().size() == 0 || parser.getStatement().getParameterList().size() > 0) {
      // E.g. INSERT INTO t (a) VALUES (1), (2) with override "bulk" gives MODE_BULK, but the same
      // statement with an @p parameter gives MODE_NONE.
      mode = MODE_NONE;
    }

    return mode;
  }
  
  protected int selectInsertMode(IDataMetadata metadata, SqlStatement statement) throws Exception {

    // Only INSERT ... VALUES with more than one row gets a special mode; a single row runs whole.
    if(statement instanceof SqlInsertStatement) {
      if(((SqlInsertStatement)statement).getValues().size() > 1) {
        // The General batch operation mode goes through the batch manager.
        if (StringUtils2.equalsIgnoreCase("General", context.getStringOption(DbOptions.BatchOperationMode))) {
          return MODE_BATCH_MANAGER;
        }
        // Reached only when the mode is not General, so this means the BULK_INSERT capability is
        // present.
        if (isBatchMode()) {
          return MODE_BULK;
        }
        return MODE_MULTIPLE;
      }
    }
    return MODE_NONE;
  }

  protected void checkViewUpdate() throws Exception {
    // AllowUpdateView turns the view check off; without a table nothing is checked.
    if (context.isOptionEnabled(DbOptions.AllowUpdateView)) {
      return;
    }
    
    if (table != null) {
      TableInfo[] viewMetaData =  loadViewInfos(getMetadata());
      // Any view metadata found for the table's name means the target is a view and the insert is
      // refused.
      if(viewMetaData != null && viewMetaData.length > 0) {
        throw ExceptionFactory.create("Statement", "Views cannot be inserted, updated or deleted.", new Object[0]);
      }
    }
  }

  protected int getNullMode() {
    // A resolved mode of 0 is not kept, so resolution would repeat on every call.
    if(cachedNullMode == 0) {
      cachedNullMode = NullValues.resolveMode(context, 1);
    }
    return cachedNullMode;
  }

  @Override
  protected ColumnInfo[] loadColumnInfos(IDataMetadata metadata) throws Exception {
    // The table is read from the field on the first call only; later calls return the cached
    // array.
    if(columnInfos == null) {
      columnInfos = metadata.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());
    }
    return columnInfos;
  }

  /**
   * Re-parses the statement, binds the parameters and executes it.
   */
  protected IResultSet executeParsedQuery(SqlParser insert, QueryParameterCollection params) throws Exception {
    // Rebuilding SQL text and parsing it gives a new parser, so prepareParser and binding leave
    // the caller's parser untouched.
    insert = SqlParser.Parse( SqlBuilder.createBuilder().build( insert.getStatement() ) );
    prepareParser(insert);
    
    // Parameters are bound only when there is at least one; the same collection is also passed to
    // executeQuery.
    if(params != null && params.size() > 0) {
      bindParameters(insert, params, connection.getParameterSettings());
    }

    IDataAccess da = getDataAccess();
    SQLQuery queryString = prepareQuery(da, new SQLQuery(insert, getSqlContext(), null, null));
    
    // The built query is kept in the query field, replacing any earlier one.
    query = queryString;
    return da.executeQuery( queryString, params, getExecutionOptions());
  }
  
  /**
   * Clears the result info table, or creates it if it does not exist.
   */
  protected void clearResultInfo() throws Exception {
    BulkRows bulkRows = context.getBulkRows();
    // After this the table exists and is empty, so readers can find it by name either way.
    if(bulkRows.tableExists(BulkRows.RESULT_INFO_TABLE)) {
      bulkRows.clearRows(BulkRows.RESULT_INFO_TABLE);
    } else {
      bulkRows.createResultsTable();
    }
  }

  /**
   * Executes the statement, then reads the result info table and throws
   * the error of the first failed row.
   */
  protected IResultSet executeBatchParsed(SqlParser insert, QueryParameterCollection params) throws Exception  {
    int totalAffectedRows = 0;
    
    clearResultInfo();
    
    // The returned result is not used; the outcome comes from the rows this run leaves in the
    // result info table.
    executeParsedQuery(insert, params);
    
    BulkRows bulkRows = context.getBulkRows();
    StreamReader reader = bulkRows.openReader(BulkRows.RESULT_INFO_TABLE);
    // Columns are found by name, so their order in the table does not matter.
    int isSuccessIndex = reader.findIndex("Success");
    int affectedRowsIndex = reader.findIndex("AffectedRows");
    int errorMsgIndex = reader.findIndex("ErrorMessage");
    int errorStatusIndex = reader.findIndex("ErrorStatusCode");
    
    while (reader.isOpen()) {
      // The count is parsed with 1 as the default.
      int affectedRows = StringUtils2.toInt(reader.getStringAt(affectedRowsIndex), 1);
      if(StringUtils2.toBoolean(reader.getStringAt(isSuccessIndex), false)) {
        // A success counts at least one row, e.g. rows with counts 3, 0 and 2 add up to 6.
        totalAffectedRows += (affectedRows > 0 ? affectedRows : 1);
      } else {
        // The first failed row stops the loop; an empty status code becomes "BatchException" and
        // an empty message becomes a generic one.
        String errorStatus = StringUtils2.defaultIfEmpty(reader.getStringAt(errorStatusIndex),"BatchException");
        String errorMsg = reader.getStringAt(errorMsgIndex);
        if (StringUtils2.isEmpty(errorMsg)) {
          throw ExceptionFactory.create(errorStatus, "An unknown exception occurred.", new Object[0]);
        } else {
          throw ExceptionFactory.create(errorStatus, errorMsg, new Object[0]);
        }
      }
    }

    return new ResultSetBuilder(context, null).setRowsAffected(totalAffectedRows).build();
  }
  
  protected TableInfo[] loadViewInfos(IDataMetadata metadata) throws Exception {
    // Without a resolved table there is nothing to look up.
    if (table == null) {
      return null;
    }

    String catalog = null;
    // The table's own catalog wins; otherwise the connection's catalog is used, and an empty one
    // is passed as null.
    if (!StringUtils2.isEmpty(table.getCatalog())) {
      catalog = table.getCatalog();
    } else {
      catalog = connection.getCatalogName();
      catalog = catalog != null && catalog.length() == 0 ? null : catalog;
    }

    String schema = null;
    // The schema follows the same rule as the catalog.
    if (!StringUtils2.isEmpty(table.getSchema())) {
      schema = table.getSchema();
    } else {
      schema = connection.getSchemaName();
      schema = schema != null && schema.length() == 0 ? null : schema;
    }

    return metadata.getViewMetadata(catalog, schema, table.getName());
  }
  //------------------------ Insert execution modes -----------------
  private IResultSet executeBatchInsert() throws Exception {
    // Queues one parameterized INSERT per VALUES row on the batch operation manager, runs them
    // together and sums the per-row counts.
    IBatchOperationMgr bom = context.getBatchOperationMgr(parser.getStatement());
    SqlInsertStatement insertStmt = parser.getInsert();
    SqlCollection<SqlColumn> columns = insertStmt.getColumns();
    ColumnInfo[] realColumnInfo = null;
    try {
      // When metadata cannot be read and insertWithoutCreateTable is on, column infos come from
      // the statement's values.
      realColumnInfo = loadColumnInfos(getMetadata());
    } catch(Exception ce) {
      if(insertWithoutCreateTable) {
        try {
          realColumnInfo = buildColumnInfos(insertStmt.getColumns());
        }catch(Exception ce2) { 
          // A failed fallback rethrows the original metadata error, not its own.
          throw ce;
        }
      }else {
        throw ce;
      }
    }
    // Index i of the matched array is used as the type for insert column i, so each column needs
    // exactly one case-insensitive match.
    realColumnInfo = matchColumns(columns, realColumnInfo);
    // A copy, as its slots are cleared below and the statement keeps its rows for the next run.
    SqlCollection<SqlExpression[]> rows = (SqlCollection<SqlExpression[]>) insertStmt.getValues().clone();
    

    StringBuilder sqlBuilder = new StringBuilder();
    SqlBuilder builder = SqlBuilder.createBuilder();
    // One statement with an @name placeholder per column, e.g. INSERT INTO t (a, b) VALUES (@a,
    // @b), parsed once and reused for every row.
    sqlBuilder.append("INSERT INTO ").append(table.getFullName()).append(" (").append(
        builder.buildColumns(columns)).append(") VALUES (");
    
    for(int i=0;i<columns.size();i++) {
      if(i != 0) {
        sqlBuilder.append(", ");
      }
      sqlBuilder.append("@" + columns.get(i).getColumnName());
    }
    sqlBuilder.append(")");
    
    SqlParser insertParser = SqlParser.Parse(sqlBuilder.toString());
    int totalAffectedRows = 0;
    
    int rowCount = rows.size();
    for(int r=0;r<rowCount;r++) {
      QueryParameterCollection params = new QueryParameterCollection(rowCount);
      SqlExpression[] row = rows.get(r);
      
      for(int i=0;i<row.length;i++) {
        // Each value expression is evaluated and its original value is bound with the matched
        // column's data type.
        Object v = row[i].evaluate().getOriginalValue();
        params.add(new QueryParameter(columns.get(i).getColumnName(), realColumnInfo[i].getDataType(), v));
      }
      bom.addBatch(null, insertParser, params);
      // Each row slot is nulled once queued, and the list is cleared afterwards, so the copy no
      // longer holds the values.
      rows.set(r, null);
      if(preBuildParameters){
        params.clear();
      }
    }
    rows.clear();
    
    try {
      // A null result array leaves the total at 0.
      int[] affectedRows = bom.executeBatch();
      if(affectedRows != null) {
        for(int i=0;i<affectedRows.length;i++) {
          Exception ce = bom.getBatchError(i);
          if(ce != null) {
            // The first per-row error in index order is thrown and the counts summed so far are
            // dropped.
            throw ce;
          }
          totalAffectedRows += affectedRows[i];
        }
      }
    } finally {
      // The queue is cleared whether execution succeeded or failed.
      bom.clearBatch();
    }
    
    return new ResultSetBuilder(context, null).setRowsAffected(totalAffectedRows).build();
  }
  
  // Loads the rows into a temporary table and inserts them with INSERT ... SELECT.
  private IResultSet executeDirectInsert() throws Exception {

    // The temporary BulkRows table takes the target table's name and its matched column layout.
    SqlInsertStatement insertStmt = parser.getInsert();
    SqlTable tempTable = table;
    SqlCollection<SqlColumn> columns = insertStmt.getColumns();
    BulkRows bulkRows = context.getBulkRows();
    TypeConverter tc = context.getTypeConverter();
    
    ColumnInfo[] realColumnInfo = null;
    try {
      // Same metadata fallback as the batch path: the original error is rethrown when the fallback
      // fails or is off.
      realColumnInfo = loadColumnInfos(getMetadata());
    } catch(Exception ce) {
      if(insertWithoutCreateTable) {
        try {
          realColumnInfo = buildColumnInfos(insertStmt.getColumns());
        }catch(Exception ce2) { 
          throw ce;
        }
      }else {
        throw ce;
      }
    }

    try {
      ColumnInfo[] realResolvedColumn = matchColumns(insertStmt.getColumns(), realColumnInfo);
      bulkRows.createTable(tempTable, realResolvedColumn);

      SqlCollection<SqlExpression[]> rows = insertStmt.getValues();
      
      for(int i=0;i<rows.size();i++) {
        SqlExpression[] row = rows.get(i);
        Vector record = new Vector();
        
        for(int j=0;j<row.length;j++) {
          // Only literal value expressions are accepted; anything else fails and names the column
          // at that position.
          if(!(row[j] instanceof SqlValueExpression)) {
            throw ExceptionFactory.create("Core", "Invalid value for the insert column '{0}'", 
              new Object[] { columns.get(j).getColumnName() });
          } else {
            SqlValue sqlValue = row[j].evaluate();
            // SQL NULL becomes the NullValues placeholder for the null mode. Streams are stored
            // unconverted; other values go through the type converter.
            if(SqlValueType.NULL == sqlValue.getValueType()) {
              // SQL NULL becomes the placeholder for the current null mode, resolved once through
              // getNullMode.
              record.add(NullValues.toValue((Object) null, getNullMode()));
            } else if(sqlValue.getOriginalValue() instanceof InputStream) {
              record.add(sqlValue.getOriginalValue());
            } else {
              record.add(tc.convert(sqlValue.getOriginalValue()));
            }
          }
        }
        
        bulkRows.replaceRows(tempTable, record);
      }
      
      // The INSERT ... SELECT runs without parameters and its outcome is read back from the result
      // info table.
      return executeBatchParsed(SqlParser.Parse(buildInsertSelectSql(columns, null)), null);
    } finally {
      // The temporary table is dropped and BulkRows reset even when loading or inserting fails.
      bulkRows.dropTable(tempTable);
      bulkRows.reset();
    }
  }
  
  /**
   * Executes one parameterized INSERT per VALUES row in turn and sums their counts; a failing row
   * stops the loop after earlier rows were already executed.
   */
  private IResultSet executeRowByRow() throws Exception {
    SqlInsertStatement insertStmt = parser.getInsert();
    SqlCollection<SqlColumn> columns = insertStmt.getColumns();
    ColumnInfo[] realColumnInfo = null;
    try {
      // Here both the metadata load and the matching sit in the try, so a failure in either
      // triggers the fallback.
      realColumnInfo = matchColumns(columns, loadColumnInfos(getMetadata()));
    } catch(Exception ce) {
      if(insertWithoutCreateTable) {
        try {
          realColumnInfo = buildColumnInfos(columns);
        }catch(Exception ce2) { 
          throw ce;
        }
      }else {
        throw ce;
      }
    }
    SqlCollection<SqlExpression[]> rows = insertStmt.getValues();
    int totalAffectedRows = 0;
    
    StringBuilder sqlBuilder = new StringBuilder();
    SqlBuilder builder = SqlBuilder.createBuilder();
    sqlBuilder.append("INSERT INTO ").append(table.getFullName()).append(" (").append(
        builder.buildColumns(columns)).append(") VALUES (");
    
    for(int i=0;i<columns.size();i++) {
      if(i != 0) {
        sqlBuilder.append(", ");
      }
      sqlBuilder.append("@" + columns.get(i).getColumnName());
    }
    sqlBuilder.append(")");

    for(int r=0;r<rows.size();r++) {
      SqlExpression[] row = rows.get(r);
      // A new parameter collection per row, so values never carry over between rows.
      QueryParameterCollection params = new QueryParameterCollection();
      for(int i=0;i<row.length;i++) {
        Object v = row[i].evaluate().getOriginalValue();
        params.add(new QueryParameter(columns.get(i).getColumnName(), realColumnInfo[i].getDataType(), v));
      }
      
      IResultSet resultSet = null;
      try {
        // The SQL text is parsed again for each row, so every execution starts from a fresh
        // parser.
        SqlParser insert = SqlParser.Parse(sqlBuilder.toString());
        resultSet = executeParsedQuery(insert, params);
        totalAffectedRows += resultSet.getRowsAffected();
      }
      finally {
        // Each row's result is closed after its count is read, even when reading fails.
        if(resultSet != null) {
          resultSet.close();
        }
      }
    }
    
    return new ResultSetBuilder(context, null).setRowsAffected(totalAffectedRows).build();
  }

  /**
   * The outer loop over insert columns sets the order, e.g. insert columns (B, a) with metadata
   * [A, B] give [B, A]; a name matching several infos adds each of them and an unmatched name adds
   * none.
   */
  private ColumnInfo[] matchColumns(SqlCollection<SqlColumn> resolvedColumns, ColumnInfo[] columnInfos) {
    TableMetadata2 resultColumns = new TableMetadata2();
    for(SqlColumn column : resolvedColumns) {
      for(ColumnInfo columnInfo : columnInfos) {
        if(StringUtils2.equalsIgnoreCase(column.getColumnName(), columnInfo.getColumnName())) {
          resultColumns.add(columnInfo);
        }
      }
    }
    return resultColumns.toArray();
  }
  
  /**
   * Builds one info per insert column from its own value expression: the evaluated value's data
   * type and the context's type name for it, with the table name and column name each used for
   * both name fields.
   */
  private ColumnInfo[] buildColumnInfos(SqlCollection<SqlColumn> columns) throws Exception {
    TableMetadata2 resultColumns = new TableMetadata2();
    DataTypeInfo dataSourceTypeInfo = context.getTypeInfo();
    for(int c = 0; c < columns.size(); c++) {
      SqlColumn column = columns.get(c);
      SqlValue value = column.getValueExpr().evaluate();
      String tableName = column.getTableName();
      String columnName = column.getColumnName();
      ColumnInfo columnInfo = new ColumnInfo(tableName, 
                                             tableName, columnName, columnName, value.getDataType(), 
                                             dataSourceTypeInfo.getTypeName(value.getDataType()));
      resultColumns.add(columnInfo);
    }
    return resultColumns.toArray();
  }
  
  private void updateCache() throws SqlException {
    try {
      // Cached metadata for the normalized table name is invalidated when a cache exists.
      MetadataCache dc = context.getCacheManager().getCache(false);
      if (dc != null) {
        dc.invalidate(StringUtils2.normalizeName(table.getName()));
      }
    }
    catch (Exception ce) {
      // A cache failure is logged and swallowed, so it never fails the insert.
      context.log(4, 
          Messages2.CACHE , 
          Messages.format("Cache failed: {0}", new Object[] { StringUtils2.getMessage(ce) }));
    }
  }
  
  /**
   * Returns "" for success, "FAILED" for a failure without a status code, or "code:message", e.g.
   * code X1 and message timeout give "X1:timeout".
   */
  private String buildResultStatus(MimeEntry resultSet) throws Exception {
    String resultStatus="";
    String succeed = resultSet.getValue("Success");
    String errorMsg = resultSet.getValue("ErrorMessage");
    String errorCode = resultSet.getValue("ErrorStatusCode");
    // A row counts as failed when Success is "false" in any case or when it carries any error
    // message.
    if(StringUtils2.equalsIgnoreCase("false", succeed) || !StringUtils2.isEmpty(errorMsg)) {
      if(StringUtils2.isEmpty(errorCode)) {
        resultStatus = "FAILED";
      }else {
        resultStatus = errorCode + ":" + errorMsg;
      }
    }
    
    return resultStatus;
  }
  
  private boolean rewriteAsteriskSelect() throws Exception {
    boolean modified = false;
    // update the asterisk select for insert into select.
    SqlStatement statement = parser.getStatement();
    if(statement instanceof SqlInsertStatement && 
        ((SqlInsertStatement)statement).getSelect() != null &&
          ((SqlInsertStatement)statement).getSelect().isAsteriskQuery()) {
      
      // The SELECT gets its own parser so the meta query filter can expand its asterisk without
      // touching the insert.
      SqlParser newParser = new SqlParser( ((SqlInsertStatement)statement).getSelect());
      newParser = QueryRewriter.applyMetaQueryFilter(newParser, this);
      // Reports a change only when the filter replaced the asterisk; the insert's SELECT is
      // swapped only then.
      modified = newParser.getSelect().isAsteriskQuery() ? false : true ;
      if( modified ) {
        ((SqlInsertStatement)parser.getStatement()).setSelect(newParser.getSelect());
      }
    } 
    return modified;
  }

  private static void validateInsertColumns(
    SqlInsertStatement insertStmt, ColumnInfo[] realColumnInfo, String[] optValidateInsColumns) throws Exception {

    // Nothing to validate without a statement and column metadata.
    if(insertStmt == null || realColumnInfo == null) {
      return;
    }

    // Each check runs only when its exact item appears in the option list.
    boolean isNeedReadOnly = StringUtils2.indexOf(optValidateInsColumns, "ReadOnly") > -1 ? true : false;
    boolean isNeedNullable = StringUtils2.indexOf(optValidateInsColumns, "Nullable") > -1 ? true : false;
    boolean isNeedExists = StringUtils2.indexOf(optValidateInsColumns, "NotExists") > -1 ? true : false;

    for(SqlColumn column : insertStmt.getColumns()) {
      boolean isFoundColumn = false;
      // Every metadata entry whose name matches, ignoring case, is checked.
      for(ColumnInfo columnInfo : realColumnInfo) {
        if(StringUtils2.equalsIgnoreCase(column.getColumnName(), columnInfo.getColumnName())) {
          isFoundColumn = true;

          // Validate ReadOnly columns for insert
          if(isNeedReadOnly && columnInfo.getIsReadonly()) {
            throw ExceptionFactory.create("ReadOnlyException", "Column [{0}] could not be inserted. This column is read-only.",
                                     new Object[] { column.getColumnName() });
          }

          if(isNeedNullable && !columnInfo.getIsNullable()) {
            SqlValue value = column.getValueExpr().evaluate();
            // The value is compared by identity with the shared null value instance.
            if(value == SqlValue.getNullValueInstance()) {
              throw ExceptionFactory.create("NullableException", "Column [{0}] could not be inserted. This column can`t be null.",
                                       new Object[] { column.getColumnName() });
            }
          }
        }
      }

      // Validate Not Exists Column
      if(isNeedExists && !isFoundColumn) {
        throw ExceptionFactory.create("NotExistsException", "Column [{0}] could not be inserted. This column doesn't exist.",
                                     new Object[] { column.getColumnName() });
      }
    }
  }

  protected static void validateColumnTypes(SqlStatement insertStmt, ColumnInfo[] realColumnInfo) throws Exception {
    // Nothing to validate without a statement and column metadata.
    if(insertStmt == null || realColumnInfo == null) {
      return;
    }

    // Only the first matching column metadata is checked for each column.
    columns:
    for(SqlColumn column : insertStmt.getColumns()) {
      for(ColumnInfo columnInfo : realColumnInfo) {
        if(StringUtils2.equalsIgnoreCase(column.getColumnName(), columnInfo.getColumnName())) {
          SqlExpression columnExpr = column.getValueExpr();
          SqlValue value = columnExpr.evaluate();

          SqlValueType valueType = value.getValueType();
          int type = columnInfo.getDataType();
          // Each value type has its own set of allowed JDBC column types; a disallowed pair throws
          // with the value, the column name and its type name.
          switch (valueType) {
          // Strings go into char, varchar, UUID and object columns. Time, timestamp and date
          // columns accept them only when the expression is not a non-temporal string.
          case STRING:
            // E.g. the string '12' into an INTEGER column is refused, since INTEGER is neither
            // listed nor temporal.
            if(Types.CHAR != type && 
               Types.VARCHAR != type && 
               JdbcTypeNames.UUID != type && 
               Types.JAVA_OBJECT != type && 
               ( ExpressionUtils.isNonTemporalString(columnExpr) ||
                 (Types.TIME != type && Types.TIMESTAMP != type && Types.DATE != type) ) 
                 ) {
              throw ExceptionFactory.create("","Can not insert or update the illegal value '{0}' to the column '{1}({2})'.", 
                new Object[] {value.getValueAsString(null), columnInfo.getColumnName(), JdbcTypeNames.getTypeName(type)});
            }
            // Jumps to the next insert column, skipping the remaining metadata entries.
            continue columns;
          case BOOLEAN:
            if(Types.BOOLEAN != type &&
               Types.JAVA_OBJECT != type){
                throw ExceptionFactory.create("","Can not insert or update the illegal value '{0}' to the column '{1}({2})'.", 
                  new Object[] {value.getValueAsString(null), columnInfo.getColumnName(), JdbcTypeNames.getTypeName(type)});
              }
            continue columns;
          case NUMBER:
            // Numbers are refused unless the column type is an integer or decimal type.
            if( (!JdbcTypeNames.isIntegerType(type) && !JdbcTypeNames.isDecimalType(type) ) ||
                 Types.JAVA_OBJECT == type) {
              throw ExceptionFactory.create("","Can not insert or update the illegal value '{0}' to the column '{1}({2})'.", 
                new Object[] {value.getValueAsString(null), columnInfo.getColumnName(), JdbcTypeNames.getTypeName(type)});
            }
            continue columns;
          case DATETIME:
            if(Types.TIME != type &&
               Types.TIMESTAMP != type &&
               Types.DATE != type &&
               Types.JAVA_OBJECT != type){
              throw ExceptionFactory.create("","Can not insert or update the illegal value '{0}' to the column '{1}({2})'.", 
                new Object[] {value.getValueAsString(null), columnInfo.getColumnName(), JdbcTypeNames.getTypeName(type)});
            }
            continue columns;
          case BINARY:
            if(Types.LONGVARBINARY != type &&
               Types.BINARY != type &&
               Types.VARBINARY != type &&
               Types.BLOB != type &&
               Types.JAVA_OBJECT != type){
              throw ExceptionFactory.create("","Can not insert or update the illegal value '{0}' to the column '{1}({2})'.", 
                new Object[] {value.getValueAsString(null), columnInfo.getColumnName(), JdbcTypeNames.getTypeName(type)});
            }
            continue columns;
          // NULL values and any other value types are not checked.
          default:
            continue columns;
          }
        }
      }
    }
  }
}
