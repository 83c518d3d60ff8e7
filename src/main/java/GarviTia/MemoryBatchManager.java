/*
 * Gathers batched INSERT, UPDATE, DELETE and UPSERT statements into in-memory staging tables, one
 * BatchGroup per target table and operation, then moves each group's staged rows into its target
 * with one set-based command. addBatch binds the parsed statement to a StatementBinding, which is
 * cached by SQL text and joined to its group, turns the bound values and parameters into a row,
 * and stores it keyed on the WHERE columns through the connection's TempTableManager. executeBatch
 * runs the groups by operation and reads a result info table to give each queued BatchResult its
 * affected rows and error. The returned counts follow addBatch call order. A statement fixed by
 * initMemoryTable changes how rows are laid out and makes clearBatch empty tables instead of
 * dropping them.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoryBatchManager implements BatchStatementHandler, BatchMetadataProvider, IBatchOperationMgr {

    private ConnectionContext2 context;
    /**
     * Keyed by the upper-cased, bracketed staging table name, which carries the operation suffix
     * and stagingId, so there is one group per target table and operation.
     */
    private Hashtable<String, BatchGroup> groups;
    /**
     * Bindings keyed by the statement's original SQL text, so repeated statements reuse one
     * binding and one group.
     */
    private Hashtable<String, StatementBinding> statementCache;
    /**
     * One entry per addBatch call, in call order; executeBatch builds its returned array from
     * these.
     */
    private java.util.List<BatchResult> results;
    /**
     * Set only after a successful executeBatch; the next addBatch then clears the batch first, and
     * a repeated executeBatch returns an empty array.
     */
    private boolean batchExecuted;
    /**
     * Sent as the batch id of every command; it grows after each execution attempt, whether it
     * succeeds or fails.
     */
    private int batchNumber = 1;
    private TempTableManager tempTableManager;
    /**
     * Set by initMemoryTable and cleared by reset; while it is set, addBatch ignores its parser
     * argument and clearBatch keeps tables and groups.
     */
    private MemoryBatchManager.StatementBinding currentStatement;
    /**
     * Conversion mode that buildRowValues passes to BatchHelper.convertValue for insert rows;
     * updateFlag does the same for update rows.
     */
    private int insertFlag;
    private int updateFlag;
    private Locale locale;
    /**
     * When true, the rows of the result info table are kept as metadata after each group runs.
     */
    private boolean captureMetadata = true;
    private java.util.List<MimeEntry> metadata;
    /**
     * Left null below log verbosity 4; every verbose log message in this class checks it first.
     */
    private ILogger logger;
    private final boolean disableAutoCommit;
    private boolean batchFlag = true;
    private Hashtable<String, String> contextVariables;
    private static final AtomicInteger stagingIds = new AtomicInteger();
    /**
     * Ends the names of this batch's staging tables, which live in the connection's
     * TempTableManager: the statements of a connection never share staged rows or key columns.
     */
    private final String stagingId = "#" + stagingIds.incrementAndGet();
    
    public MemoryBatchManager(ConnectionContext2 context) {
        this.context = context;
        this.groups = new Hashtable();
        this.statementCache = new Hashtable();
        this.results = new ArrayList();
        this.batchExecuted = false;
        this.tempTableManager = context.getMemoryStore().getTempTableManager();
        this.insertFlag = 0;
        this.updateFlag = 0;
        this.locale = context.localeSettings.getLocale();
        // The string-named option wins when present; otherwise the DbOptions value is used, and it
        // defaults to true.
        this.disableAutoCommit = context.getBooleanOption("DisableAutoCommitInBatch", context.getBooleanOption(DbOptions.DisableAutoCommitInBatch, true));
        if (this.context.getLogVerbosity() >= 4) {
            this.logger = context.getLogger();
        }

    }

    /**
     * Fixes a single statement for all later addBatch calls; while one is bound, further calls do
     * nothing. A binding failure is rethrown with the statement's original text in the message.
     */
    @Override
    public void initMemoryTable(SqlParser parser) throws Exception {
        if (this.currentStatement == null) {
            BatchHelper.validate(parser, this.context);
            MemoryBatchManager.StatementBinding statement = new MemoryBatchManager.StatementBinding();

            try {
                statement.bind(parser.getStatement(), this.groups);
            } catch (Exception e) {
                throw new Exception(ExceptionFactory.format("The query cannot be executed: {0} is not supported.", new Object[]{parser.getOriginal()}), e);
            }

            this.currentStatement = statement;
            if (this.logger != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Inserting data into memory table ");
                sb.append(statement.getGroup().tempTable.getFullName());
                sb.append(".");
                sb.append(" Query:");
                sb.append(parser.getStatement().toString());
                sb.append(".");
                this.context.log(sb.toString(), 4);
            }
        }

    }

    @Override
    public void enableMetadata(boolean enable) {
        this.captureMetadata = true;
    }

    /**
     * Unbinds the fixed statement before clearing, so clearBatch takes the branch that drops the
     * staging tables and empties both caches.
     */
    @Override
    public void reset() throws Exception {
        this.currentStatement = null;
        this.clearBatch();
    }

    /**
     * Holds the result info rows of the last group run while capture was on; it is null before any
     * execution and after clearBatch.
     */
    @Override
    public List<MimeEntry> getMetadata() {
        return this.metadata;
    }

    @Override
    public void addBatch(IDataStatement statement, SqlParser parser) throws Exception {
        this.addBatch(statement, parser, (QueryParameterCollection)null);
    }

    @Override
    public void addBatch(IDataStatement statement, SqlParser parser, QueryParameterCollection parameters) throws Exception {
        // The first row after a completed execution discards the earlier rows and results.
        if (this.batchExecuted) {
            this.clearBatch();
        }

        // A statement fixed by initMemoryTable is used as is; the parser argument is then neither
        // validated nor bound.
        MemoryBatchManager.StatementBinding binding = this.currentStatement;
        if (binding == null) {
            BatchHelper.validate(parser, this.context);
            // Statements with the same text share a cached binding and so write into the same
            // staging table.
            binding = this.getOrCreateStatement(parser);
            StringBuilder sb;
            if (this.logger != null) {
                sb = new StringBuilder();
                sb.append("Inserting data into memory table ");
                sb.append(binding.getGroup().tempTable.getFullName());
                sb.append(".");
                sb.append(" Query:");
                sb.append(parser.getStatement().toString());
                sb.append(".");
                this.context.log(sb.toString(), 4);
            }
        }

        MemoryBatchManager.BatchGroup group = binding.getGroup();
        // Affected rows and error are filled in later by executeBatchOfType; each entry is shared
        // between the group and the overall list.
        BatchResult entry = new BatchResult(null);
        group.addResult(entry);
        this.results.add(entry);
        // The group creates its staging table on first use and keeps it.
        MemoryTable table = group.getTable(this.tempTableManager);
        Vector values;
        // With a bound statement, values stay in statement column order; otherwise they are placed
        // by memory table column index. Either way they are stored keyed on the criteria columns.
        if (this.currentStatement != null) {
            values = this.buildRowValues(table, binding, parameters, false);
            this.tempTableManager.addKeyedRow(table, binding.getColumns(), binding.getCriteriaNames(), values, 1);
        } else {
            values = this.buildRowValues(table, binding, parameters, true);
            this.tempTableManager.addKeyedRow(table, binding.getColumns(), binding.getCriteriaNames(), values, 0);
        }

        // EXPLICIT_NULL is logged by name so it can be told apart from a plain null, which is
        // logged as [null].
        if (this.logger != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Inserted data. Parameters:");

            for(int i = 0; i < values.size(); ++i) {
                if (i != 0) {
                    sb.append(",");
                }

                if (NullValues.EXPLICIT_NULL.equals(values.get(i))) {
                    sb.append("EXPLICIT_NULL");
                } else if (values.get(i) == null) {
                    sb.append("[null]");
                } else {
                    sb.append(values.get(i));
                }
            }

            sb.append(".");
            this.context.log(sb.toString(), 4);
        }

    }

    /**
     * Without a fixed statement, drops every group's staging table and forgets all groups and
     * cached bindings, so later statements are bound afresh. With one, it keeps groups and tables
     * and only empties their rows and per-group results. In both branches any failure is
     * swallowed.
     */
    @Override
    public void clearBatch() {
        if (this.currentStatement == null) {
            try {
                if (this.groups != null) {
                    Enumeration enumerator = this.groups.keys();
                    while(enumerator.hasMoreElements()) {
                        String key = (String)enumerator.nextElement();
                        MemoryBatchManager.BatchGroup group = this.groups.get(key);
                        if (group != null) {
                            // Looked up with false, unlike the true used by BatchGroup.getTable,
                            // and null-checked, so a group whose table is missing is skipped.
                            MemoryTable table = this.tempTableManager.getTable(group.tempTable, false);
                            if (table != null) {
                                this.tempTableManager.dropTable(table);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            } finally {
                // Runs even when a drop fails, so no group or binding outlives the batch.
                this.statementCache.clear();
                this.groups.clear();
            }
        } else {
            try {
                if (this.groups != null) {
                    Enumeration enumerator = this.groups.keys();
                    while(enumerator.hasMoreElements()) {
                        String key = (String)enumerator.nextElement();
                        MemoryBatchManager.BatchGroup group = this.groups.get(key);
                        if (group != null) {
                            group.getResults().clear();
                            MemoryTable table = this.tempTableManager.getTable(group.tempTable, false);
                            if (table != null) {
                                table.clear();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        // Both branches reset the overall results and metadata, and allow execution again.
        this.results.clear();
        this.metadata = null;
        this.batchExecuted = false;
    }

    /**
     * Runs the staged groups by operation and returns one affected-row count per addBatch call. A
     * second call before the next addBatch or clearBatch returns an empty array. Any failure while
     * running rolls back the connection and is rethrown as a SqlException.
     */
    @Override
    public int[] executeBatch() throws Exception {
        if (this.batchExecuted) {
            return new int[0];
        }
        else {
            boolean isAutoCommit = false;

            try {
                // Auto-commit is turned off only when the option asks for it and it is currently
                // on; isAutoCommit then marks that this call must commit and restore it. A failure
                // here is only logged at level 2, and execution goes on with the connection's
                // current setting.
                if (this.disableAutoCommit && this.isAutoCommitEnabled()) {
                    isAutoCommit = this.applyAutoCommit(false);
                }
            }
            catch (Exception e) {
                this.context.log(e.getMessage(), 2);
            }

            try {
                // Inserts run first, then upserts, updates and deletes; this order holds across
                // target tables, whatever order the statements were added in.
                this.executeBatchOfType(BatchGroup.INSERT);
                this.executeBatchOfType(BatchGroup.UPSERT);
                this.executeBatchOfType(BatchGroup.UPDATE);
                this.executeBatchOfType(BatchGroup.DELETE);
                if (isAutoCommit) {
                    this.context.commit();
                }

                // Example: three addBatch calls, two staged into an insert group and one into a
                // delete group, still give an array of length 3 in call order.
                int totalSize = 0;
                if (this.results != null) {
                    totalSize = this.results.size();
                }

                int[] result = new int[totalSize];

                for(int i = 0; i < totalSize; ++i) {
                    result[i] = this.results.get(i).getAffectedRows();
                }

                this.batchExecuted = true;
                return result;
            } catch (Exception e) {
                this.context.rollback();
                throw new SqlException("Batch", DecodeException.describe(e), e);
            } finally {
                // Runs whether execution succeeded or failed; auto-commit is restored only when
                // this call turned it off.
                ++this.batchNumber;
                if (isAutoCommit) {
                    this.applyAutoCommit(true);
                }
            }
        }
    }

    @Override
    public int getBatchAffectedRows(int index) {
        // Indexes outside the results give 0 instead of throwing; getBatchError likewise gives
        // null.
        if (index > -1 && index < this.results.size()) {
            return this.results.get(index).getAffectedRows();
        }
        else {
            return 0;
        }
    }

    @Override
    public Exception getBatchError(int index) {
        return index > -1 && index < this.results.size() ? this.results.get(index).getError() : null;
    }

    @Override
    public int getBatchCount() {
        return this.results.size();
    }
    
    @Override
    public void setContextVariable(String name, String value) {
        // The map is created on first use and handed to every command that executeBatch creates.
        if (this.contextVariables == null) {
            this.contextVariables = new Hashtable();
        }
    
        // Names are lower-cased, so names that differ only in case overwrite one another.
        String key = name.toLowerCase();
        this.contextVariables.put(key, value);
    }

    @Override
    public void setOperationFlag(int type, int mode) {
        // Type 1 sets the insert mode and 2 the update mode, matching BatchGroup.INSERT and
        // UPDATE; other types are ignored, so upsert and delete rows always convert with mode 0.
        if (1 == type) {
            this.insertFlag = mode;
        }
        else if (2 == type) {
            this.updateFlag = mode;
        }
    }

    /**
     * Passed to setBatchMode on every command that executeBatch creates.
     */
    public void setBatchFlag(boolean flag) {
        this.batchFlag = flag;
    }
    
    /**
     * Builds and runs one command per group of the given operation, then maps the rows of the
     * result info table back onto that group's queued results, in order.
     */
    private void executeBatchOfType(int operation) throws Exception {
        int logLevel = this.context.getLogVerbosity();
        java.util.List toExecuted = this.getGroupsByType(operation);

        for(int i = 0; i < toExecuted.size(); ++i) {
            MemoryBatchManager.BatchGroup group = (MemoryBatchManager.BatchGroup)toExecuted.get(i);
            PreparedCommand statement = null;

            // Errors while building or configuring the command are logged before being rethrown;
            // the outer finally closes the command however the group ends.
            try {
                try {
                    String commandText = group.buildSql();
                    statement = new StatementFactory().create(this.context, 1, commandText);
                    statement.setBatchId(this.batchNumber + "");
                    statement.setCacheable(false);
                    statement.setBatchMode(this.batchFlag);
                    statement.setContextVariables(this.contextVariables);
                    statement.setParameters(QueryParameterCollection.Empty);
                } catch (Exception e) {
                    if (logLevel > 0) {
                        this.context.log(DecodeException.describe(e), 0);
                    }
                    throw e;
                }
                // The command's result set is closed at once; outcomes are read from the result
                // info table instead.
                statement.execute(QueryParameterCollection.Empty).close();

                java.util.List entries = group.getResults();
                int entryCount = entries.size();
                MemoryTable resultInfo = this.tempTableManager.getTable(BulkRows.RESULT_INFO_TABLE, false);
                // With no result info table, every entry of this group gets 0 affected rows and
                // the loop moves on to the next group.
                if (resultInfo == null) {
                    for(int k = 0; k < entryCount; ++k) {
                        ((BatchResult)entries.get(k)).setAffectedRows(0);
                    }

                    continue;
                } else {
                    java.util.List rows = resultInfo.getRows();
                    // Each group overwrites metadata, so after the loop it holds the last group's
                    // rows.
                    if (this.captureMetadata) {
                        this.metadata = rows;
                    }

                    String errorCode = null;
                    int successColumn = -1;
                    int errorMessageColumn = -1;
                    int errorStatusCodeColumn = -1;
                    int affectedColumn = -1;
                    RowReader reader = new MemoryTableReader(resultInfo);
                    successColumn = reader.getColumnIndex("Success");
                    errorMessageColumn = reader.getColumnIndex("ErrorMessage");
                    errorStatusCodeColumn = reader.getColumnIndex("ErrorStatusCode");
                    affectedColumn = reader.getColumnIndex("AffectedRows");
                    int entryIndex = 0;

                    // Reads result rows until none are left, then logs a per-group summary at
                    // verbosity 2 or above and leaves the loop.
                    while(true) {
                        if (!reader.next()) {
                            if (logLevel >= 2) {
                                String queryMessage = "UNKNOWN";
                                switch(operation) {
                                    case BatchGroup.INSERT:
                                        queryMessage = "INSERT";
                                        break;
                                    case BatchGroup.UPDATE:
                                        queryMessage = "UPDATE";
                                        break;
                                    case BatchGroup.DELETE:
                                        queryMessage = "DELETE";
                                        break;
                                    case BatchGroup.UPSERT:
                                        queryMessage = "UPSERT";
                                }

                                int totalAffectedRows = 0;
                                int exceptionCount = 0;
                                Iterator entryIterator = entries.iterator();

                                while(entryIterator.hasNext()) {
                                    BatchResult remark = (BatchResult)entryIterator.next();
                                    totalAffectedRows += remark.getAffectedRows();
                                    if (remark.getError() != null) {
                                        this.context.log("Executing batch failed. Error: " + StringUtils2.formatException(remark.getError()), 1);
                                        ++exceptionCount;
                                    }
                                }

                                String message = Messages.format("Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.", queryMessage, group.targetTable.getFullName(), entryCount, totalAffectedRows, exceptionCount);
                                this.context.logEvent(2, Messages2.BATCH, message);
                            }

                            break;
                        }

                        SqlException remark = null;
                        // Falls back to 1 affected row and to failure when the columns give
                        // nothing usable, according to the fallback arguments passed to the
                        // helpers.
                        int affectedRows = StringUtils2.toInt(reader.getString(affectedColumn), 1);
                        boolean success = StringUtils2.toBoolean(reader.getString(successColumn), false);
                        if (!success) {
                            // A failure with an empty status code gets the code BatchException,
                            // and an empty message is replaced by a generic one.
                            errorCode = StringUtils2.defaultIfEmpty(reader.getString(errorStatusCodeColumn), "BatchException");
                            String errorMessage = reader.getString(errorMessageColumn);
                            if (StringUtils2.isNullOrEmpty(errorMessage)) {
                                errorMessage = "An unknown exception occurred.";
                                remark = ExceptionFactory.create(errorCode, errorMessage, new Object[0]);
                            } else {
                                remark = ExceptionFactory.create(errorCode, errorMessage, new Object[0]);
                            }
                        }

                        // Each result row covers as many queued entries as its AffectedRows, at
                        // least one. Example: entries A to E, with a row reporting 2 successes and
                        // then a row reporting 3 failures, give A and B 1 and no error, and C to E
                        // 0 and the failure's exception. Rows beyond the entry count are ignored,
                        // and uncovered entries keep the values they were created with.
                        for(int p = entryIndex + (affectedRows > 0 ? affectedRows : 1); entryIndex < p && entryIndex < entryCount; ++entryIndex) {
                            BatchResult result = (BatchResult)entries.get(entryIndex);
                            result.setAffectedRows(success ? 1 : 0);
                            result.setError(remark);
                        }
                    }
                }
            } finally {
                if (statement != null) {
                    statement.close();
                }

            }
        }
    }

    /**
     * Hashtable key enumeration has no defined order, so groups of the same operation run in no
     * fixed order.
     */
    private java.util.List<MemoryBatchManager.BatchGroup> getGroupsByType(int operation) {
        java.util.List groups = new ArrayList();
        if (this.groups != null) {
            Enumeration enumerator = this.groups.keys();

            label37:
            while(true) {
                while(true) {
                    if (!enumerator.hasMoreElements()) {
                        break label37;
                    }

                    String key = (String)enumerator.nextElement();
                    MemoryBatchManager.BatchGroup group = this.groups.get(key);
                    if (group.operation == operation) {
                        groups.add(group);
                    }
                }
            }
        }

        return groups;
    }

    /**
     * Turns the bound values into one staging row. Literals are taken as bound, parameter markers
     * are resolved by name against the supplied parameters, and every value passes through
     * BatchHelper.convertValue with the operation's mode.
     */
    private Vector buildRowValues(MemoryTable table, MemoryBatchManager.StatementBinding binding, QueryParameterCollection parameters, boolean isInsert) throws Exception {
        SqlCollection columns = binding.getColumns();
        ArrayList values = binding.getValues();
        int operationFlag = 0;
        if (BatchGroup.INSERT == binding.getGroup().operation) {
            operationFlag = this.insertFlag;
        }
        else if (BatchGroup.UPDATE == binding.getGroup().operation) {
            operationFlag = this.updateFlag;
        }

        int valueCount = columns.size();
        int[] positions = new int[valueCount];
        int arraySize;
        // Slots follow the memory table's column indexes. Example: table columns (Id, Name) and
        // bound columns (Name, Email) give positions 1 and 2 in a row of size 3, and slot 0 stays
        // null.
        if (isInsert) {
            arraySize = table.getColumnCount();

            // columns missing from the memory table are placed after the existing ones
            for(int i = 0; i < valueCount; ++i) {
                positions[i] = table.getColumnIndex(((SqlColumn)columns.get(i)).getColumnName());
                if (positions[i] < 0) {
                    positions[i] = arraySize++;
                }
            }
        }
        else {
            // Otherwise the row has exactly one slot per bound column, in binding order.
            arraySize = valueCount;

            for(int i = 0; i < valueCount; ++i) {
                positions[i] = i;
            }
        }

        Vector row = new Vector(arraySize);
        // setSize fills every slot with null, so set can then write at any computed position.
        row.setSize(arraySize);

        for(int i = 0; i < valueCount; ++i) {
            Object obj = values.get(i);
            if (obj instanceof SqlValueExpression) {
                String parameterName = ((SqlValueExpression)obj).getParameterName();
                QueryParameter parameter = null;

                // The first parameter whose name matches is used; a marker that matches none
                // aborts the row with an exception.
                for(int j = 0; j < parameters.size(); ++j) {
                    QueryParameter p = parameters.get(j);
                    if (p != null && StringUtils2.namesMatch(parameterName, 1, p.getName(), 0)) {
                        parameter = p;
                        break;
                    }
                }

                if (parameter == null) {
                    throw new Exception(ExceptionFactory.format("Unable to bind the parameter: {0}.", new Object[]{((SqlValueExpression)obj).getParameterName()}));
                }

                int dataType = parameter.getDataType();

                // binary types keep their original value
                if (dataType != Types.BINARY && dataType != Types.VARBINARY && dataType != Types.LONGVARBINARY) {
                  // Non-binary values are stored as strings formatted with the connection's value
                  // format and locale.
                  obj = SqlValue.getValueAsString(parameter.getOriginalValue(), (String)null, this.context.getValueFormat(), this.locale);
                }
                else {
                  obj = parameter.getOriginalValue();
                }
            }

            row.set(positions[i], BatchHelper.convertValue(obj, operationFlag));
        }

        return row;
    }

    private MemoryBatchManager.StatementBinding getOrCreateStatement(SqlParser parser) throws Exception {
        // With NormalizeBatchStatement on, UPDATE and DELETE statements are rewritten before the
        // cache lookup below.
        if (this.context.getBooleanOption("NormalizeBatchStatement", false)) {
            SqlStatement statement = parser.getStatement();
            if (statement instanceof SqlUpdateStatement || statement instanceof SqlDeleteStatement) {
                parser = this.normalizeStatement(parser);
            }
        }

        String original = parser.getOriginal();
        // The first binding of a text also creates or joins its group; later calls with the same
        // text reuse it unchanged.
        if (this.statementCache.containsKey(original)) {
            return this.statementCache.get(original);
        }
        else {
            MemoryBatchManager.StatementBinding binding = new MemoryBatchManager.StatementBinding();
            binding.bind(parser.getStatement(), this.groups);
            this.statementCache.put(original, binding);
            return binding;
        }
    }

    /**
     * Hands the parser and the target table's metadata to StatementNormalizer and returns the same
     * parser object.
     */
    private SqlParser normalizeStatement(SqlParser parser) throws Exception {
        SqlStatement statement = parser.getStatement();
        Hashtable metaData = this.context.getTableMetadata(statement);
        StatementNormalizer modifier = new StatementNormalizer(metaData, statement.getTable());
        modifier.modify(parser);
        return parser;
    }

    /**
     * Returns true only when every SqlCondition in the tree joins with AND; leaf criteria and any
     * other nodes count as true.
     */
    private boolean isAndOnly(SqlExpression node) {
        if (node instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition)node;
            if (condition.getLogicOp() != SqlLogicalOperator.And) {
                return false;
            }

            if (!this.isAndOnly(condition.getLeft()) || !this.isAndOnly(condition.getRight())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true only when every SqlCriteria in the tree compares with EQUAL, whatever logical
     * operators join them.
     */
    private boolean isEqualityOnly(SqlExpression node) {
        if (node instanceof SqlCriteria) {
            if (((SqlCriteria)node).getOperator() != ComparisonType.EQUAL) {
                return false;
            }
        } else if (node instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition)node;
            if (!this.isEqualityOnly(condition.getLeft()) || !this.isEqualityOnly(condition.getRight())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reports false when the context has no data access object.
     */
    private boolean isAutoCommitEnabled() throws Exception {
        IDataAccess connection = this.context.getDataAccess();
        return connection != null ? connection.getAutoCommit() : false;
    }

    /**
     * Returns whether the setting was applied; executeBatch keeps this as its flag to commit and
     * to restore auto-commit.
     */
    private boolean applyAutoCommit(boolean autoCommit) throws Exception {
        IDataAccess connection = this.context.getDataAccess();
        if (connection != null) {
            connection.setAutoCommit(autoCommit);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Holds what one parsed statement contributes to a batch: its staging table, parallel lists of
     * columns and values (SET or insert columns first, then WHERE columns), the WHERE column names
     * used as row keys, and the group it feeds.
     */
    class StatementBinding {
        private MemoryBatchManager.BatchGroup group;
        private SqlCollection<SqlColumn> columns;
        private ArrayList<Object> values;
        private ArrayList<String> criteriaNames;
        private SqlTable table;
        private SqlTable stagingTable;
        private int operationType;
        private String cacheKey;

        StatementBinding() {}

        public MemoryBatchManager.BatchGroup getGroup() {
            return this.group;
        }

        public SqlCollection<SqlColumn> getColumns() {
            return this.columns;
        }

        public ArrayList<Object> getValues() {
            return this.values;
        }

        public ArrayList<String> getCriteriaNames() {
            return this.criteriaNames;
        }

        /**
         * Chooses the operation from the statement class and names the staging table as table
         * name, operation suffix and stagingId, keeping catalog and schema. Example: an UPDATE on
         * Orders in the third manager stages into Orders@UPDATE#3. It then joins the group
         * registered under that name, or registers a new one.
         */
        public void bind(SqlStatement statement, Hashtable<String, MemoryBatchManager.BatchGroup> groups) throws Exception {
            String suffix;
            if (statement instanceof SqlInsertStatement) {
                this.operationType = BatchGroup.INSERT;
                suffix = "@INSERT";
            } else if (statement instanceof SqlUpdateStatement) {
                this.operationType = BatchGroup.UPDATE;
                suffix = "@UPDATE";
            } else if (statement instanceof SqlDeleteStatement) {
                this.operationType = BatchGroup.DELETE;
                suffix = "@DELETE";
            } else {
                if (!(statement instanceof SqlUpsertStatement)) {
                    throw new Exception(ExceptionFactory.format("Unsupported statement type."));
                }

                this.operationType = BatchGroup.UPSERT;
                suffix = "@UPSERT";
            }

            String tempCatalog = null;
            String tempSchema = null;
            String tempTable = null;
            SqlTable original = statement.getTable();
            if (!StringUtils2.isNullOrEmpty(original.getCatalog())) {
                tempCatalog = original.getCatalog();
            }

            if (!StringUtils2.isNullOrEmpty(original.getSchema())) {
                tempSchema = original.getSchema();
            }

            // With no table name, the staging table name stays null.
            if (!StringUtils2.isNullOrEmpty(original.getName())) {
                tempTable = original.getName() + suffix + stagingId;
            }

            table = original;
            stagingTable = new SqlTable(tempCatalog, tempSchema, tempTable);
            collectColumns(statement);
            String key = getCacheKey();
            if (groups.containsKey(key)) {
                group = groups.get(key);
            } else {
                // BatchGroup is an inner class, so it is created through this manager.
                group = MemoryBatchManager.this.new BatchGroup(original, stagingTable, operationType);
                groups.put(key, group);
            }

        }

        /**
         * The key is computed once and upper-cased, so table names that differ only in case share
         * a group.
         */
        private String getCacheKey() {
            if (this.cacheKey == null) {
                this.cacheKey = this.toQualifiedName(this.stagingTable);
            }

            return this.cacheKey;
        }

        private void collectColumns(SqlStatement statement) throws Exception {
            columns = new SqlCollection<SqlColumn>();
            values = new ArrayList<Object>();
            criteriaNames = new ArrayList<String>();

            copyColumns(statement.getColumns(), columns, values);
            collectCriteria(statement.getCriteria(), columns, values, criteriaNames);
        }

        /**
         * Copies only the column names; parameter markers keep their expression for binding per
         * row, while constants are evaluated now, with NULL stored as null and other values as
         * strings.
         */
        private void copyColumns(SqlCollection<SqlColumn> source, SqlCollection<SqlColumn> destination, ArrayList<Object> values) throws Exception {
            int size = source.size();

            for (int i = 0; i < size; i++) {
                SqlColumn column = source.get(i);
                SqlColumn copy = new SqlGeneralColumn(column.getColumnName());
                destination.add(copy);
                if (column.isValueParameter()) {
                    values.add(column.getValueExpr());
                } else {
                    SqlValue value = column.evaluateValue();
                    if (value.getValueType() == SqlValueType.NULL) {
                        values.add(null);
                    } else {
                        values.add(value.getValueAsString(""));
                    }
                }
            }

        }

        /**
         * Walks the WHERE tree and, for each comparison with a plain column on one side, appends
         * that column, its value and its name. The comparison operator is not recorded, and
         * comparisons with no plain column are skipped. Both sides are checked, so in column = ?
         * the right side supplies the marker, and in ? = column the left side does.
         */
        private void collectCriteria(SqlConditionNode node, SqlCollection<SqlColumn> columns, ArrayList<Object> values, ArrayList<String> criteriaNames) throws Exception {
            if (node instanceof SqlCriteria) {
                SqlCriteria criteria = (SqlCriteria)node;
                String name = null;
                SqlValueExpression valueExpression = null;
                SqlValue val = null;
                if (criteria.isLeftParameter()) {
                    valueExpression = (SqlValueExpression)criteria.getLeft();
                } else if (criteria.getLeft() instanceof SqlGeneralColumn) {
                    name = ((SqlGeneralColumn)criteria.getLeft()).getColumnName();
                } else if (criteria.getLeft() instanceof SqlValueExpression) {
                    val = ((SqlValueExpression)criteria.getLeft()).evaluate();
                } else if (criteria.getLeft() instanceof SqlFormulaColumn) {
                    val = ((SqlFormulaColumn)criteria.getLeft()).evaluate();
                }

                if (criteria.isRightParameter()) {
                    valueExpression = (SqlValueExpression)criteria.getRight();
                } else if (criteria.getRight() instanceof SqlGeneralColumn) {
                    name = ((SqlGeneralColumn)criteria.getRight()).getColumnName();
                } else if (criteria.getRight() instanceof SqlValueExpression) {
                    val = ((SqlValueExpression)criteria.getRight()).evaluate();
                } else if (criteria.getRight() instanceof SqlFormulaColumn) {
                    val = ((SqlFormulaColumn)criteria.getRight()).evaluate();
                }

                if (!StringUtils2.isNullOrEmpty(name)) {
                    columns.add(new SqlGeneralColumn(name));

                    criteriaNames.add(name);
                    if (valueExpression != null) {
                        values.add(valueExpression);
                    } else if (val.getValueType() == SqlValueType.NULL) {
                        values.add(null);
                    } else {
                        values.add(val.getValueAsString((String)null));
                    }
                }
            } else if (node instanceof SqlCondition) {
                SqlCondition condition = (SqlCondition)node;
                if (condition.getLeft() instanceof SqlConditionNode) {
                    collectCriteria((SqlConditionNode)condition.getLeft(), columns, values, criteriaNames);
                }

                if (condition.getRight() instanceof SqlConditionNode) {
                    collectCriteria((SqlConditionNode)condition.getRight(), columns, values, criteriaNames);
                }
            }

        }

        /**
         * Bracketed full name in upper case; this is the key in the groups table.
         */
        private String toQualifiedName(SqlTable table) {
            return table.getFullName('[', ']').toUpperCase();
        }
    }
    
    /**
     * One staging table feeding one target table with one operation. It collects the BatchResults
     * of the calls routed to it, in call order, and builds the command that moves the staged rows
     * into the target.
     */
    class BatchGroup {
        public static final int INSERT = 1;
        public static final int UPDATE = 2;
        public static final int DELETE = 3;
        public static final int UPSERT = 4;
        public final SqlTable targetTable;
        public final SqlTable tempTable;
        public final int operation;
        private java.util.List<BatchResult> results = new ArrayList();
        /**
         * Cached on the first getTable call; buildSql reads its columns, so a group must have had
         * getTable called before buildSql.
         */
        private MemoryTable table;

        public BatchGroup(SqlTable targetTable, SqlTable tempTable, int operation) {
            this.targetTable = targetTable;
            this.tempTable = tempTable;
            this.operation = operation;
        }

        public MemoryTable getTable(TempTableManager tempTableManager) throws Exception {
            if (this.table == null) {
                this.table = tempTableManager.getTable(this.tempTable, true);
            }

            return this.table;
        }

        /**
         * Empties the rows and drops the cached reference, so the next getTable looks the table up
         * again.
         */
        public void closeTable() {
            if (this.table != null) {
                this.table.clear();
            }

            this.table = null;
        }

        public void addResult(BatchResult result) {
            this.results.add(result);
        }

        /**
         * Lists every staging column in brackets and reads from the staging name with #Temp
         * appended. INSERT, UPDATE and UPSERT use a column list followed by SELECT; DELETE uses
         * WHERE EXISTS over the same columns. Example, for names that need no escaping: columns Id
         * and Name staged for Orders give INSERT INTO [Orders] ([Id], [Name]) SELECT [Id], [Name]
         * FROM [Orders@INSERT#3#Temp].
         */
        public String buildSql() throws Exception {
            String originalQuery = null;
            StringBuilder fields = new StringBuilder();
            ColumnInfo[] fieldInfo = this.table.getColumns();

            for(int i = 0; i < fieldInfo.length; ++i) {
                if (fields.length() > 0) {
                    fields.append(", ");
                }

                fields.append("[").append(IdentifierUtils.escapeIdentifier(fieldInfo[i].getColumnName())).append("]");
            }

            String targetQueryPart = this.quoteTableName(this.targetTable, '[', ']');
            String tempQueryPart = this.quoteTableName(new SqlTable(this.tempTable.getCatalog(), this.tempTable.getSchema(), this.tempTable.getName() + "#Temp"), '[', ']');
            StringBuilder merge;
            if (this.operation == BatchGroup.INSERT) {
                merge = new StringBuilder();
                merge.append("INSERT INTO ").append(targetQueryPart).append(" (").append(fields.toString()).append(") ");
                merge.append("SELECT ").append(fields.toString()).append(" FROM ").append(tempQueryPart);
                originalQuery = merge.toString();
            } else if (this.operation == BatchGroup.UPDATE) {
                merge = new StringBuilder();
                merge.append("UPDATE ").append(targetQueryPart).append(" (").append(fields.toString()).append(") ");
                merge.append("SELECT ").append(fields.toString()).append(" FROM ").append(tempQueryPart);
                originalQuery = merge.toString();
            } else if (this.operation == BatchGroup.DELETE) {
                merge = new StringBuilder();
                merge.append("DELETE FROM ").append(targetQueryPart).append(" ");
                merge.append("WHERE EXISTS SELECT ").append(fields.toString()).append(" FROM ").append(tempQueryPart);
                originalQuery = merge.toString();
            } else {
                if (this.operation != BatchGroup.UPSERT) {
                    throw new Exception(ExceptionFactory.format("Invalid query [{0}].", new Object[]{targetQueryPart}));
                }

                merge = new StringBuilder();
                merge.append("UPSERT INTO ").append(targetQueryPart).append(" (").append(fields.toString()).append(") ");
                merge.append("SELECT ").append(fields.toString()).append(" FROM ").append(tempQueryPart);
                originalQuery = merge.toString();
            }

            return originalQuery;
        }

        public java.util.List<BatchResult> getResults() {
            return this.results;
        }

        /**
         * Brackets and escapes each non-empty part and joins them with dots; an empty catalog or
         * schema is left out, so a bare table gives just [Name].
         */
        private String quoteTableName(SqlTable table, char q1, char q2) {
            StringBuilder builder = new StringBuilder();

            String part = table.getCatalog();
            if (!StringUtils2.isNullOrEmpty(part)) {
                builder.append(q1).append(IdentifierUtils.escapeIdentifier(part)).append(q2);
            }

            part = table.getSchema();
            if (!StringUtils2.isNullOrEmpty(part)) {
                if (builder.length() != 0) {
                    builder.append('.');
                }

                builder.append(q1).append(IdentifierUtils.escapeIdentifier(part)).append(q2);
            }

            part = table.getName();
            if (!StringUtils2.isNullOrEmpty(part)) {
                if (builder.length() != 0) {
                    builder.append('.');
                }

                builder.append(q1).append(IdentifierUtils.escapeIdentifier(part)).append(q2);
            }

            return builder.toString();
        }
    }
}
