/*
 * Compares a cache table with its source table row by row and can repair the differences. execute
 * reads the source table's column metadata and picks the key columns, or a single referenced
 * parent column when CheckCacheUseParentId is enabled. It then builds one select per side and
 * reads each result into a hashtable through queryRecords, with an optional date range.
 * compareRecords sorts the differences into three instance lists. The repair methods read those
 * lists, so compareRecords must run before them.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlCheckCacheStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CheckCacheExecutor {
   /**
    * Set to the connection itself in the constructor, so log output goes through the connection.
    */
   private Logger logger;
   /**
    * Source rows whose key has no cache row. Filled by compareRecords and re-cached by
    * repairModified.
    */
   private ArrayList<CheckCacheExecutor.CachedRecord> missingFromCache;
   /**
    * Cache rows whose key has no source row. Filled by compareRecords and handled by
    * repairDeleted.
    */
   private ArrayList<CheckCacheExecutor.CachedRecord> missingFromSource;
   /**
    * Source rows whose key is in both tables but whose date values differ or are missing on either
    * side.
    */
   private ArrayList<CheckCacheExecutor.CachedRecord> outOfDate;
   /**
    * Read from the connection settings at the start of execute. When true, queryRecords sends the
    * date-range bounds as UTC.
    */
   private boolean convertDates;
   private DbConnection connection;
   private static final String TABLE_NO_DATE_RANGE_MSG = "This table does not support a date range for the CHECKCACHE statement.";
   private static final String NO_PRIMARY_KEY_MSG = "Table does not have a primary key which is required for CHECKCACHE to continue";
   private static final String CHECK_COMPLETE_MSG = "CheckCache complete.";
   private static final String EXECUTING_QUERY_MSG = "Executing query: ";
   private static final String IN_SYNC_MSG = "No inconsistencies found. Database is in-sync.";
   /**
    * In these message templates, {0} receives the comma-joined key column names and {1} the
    * matching comma-joined values (see logRecord).
    */
   private static final String MISSING_IN_CACHE_MSG = "Record from source with [{0}] = '{1}' could not be found in the cache.";
   private static final String OUT_OF_DATE_MSG = "Record from source with [{0}] = '{1}' is out of date in the cache.";
   private static final String MISSING_IN_SOURCE_MSG = "Record from cache with [{0}] = '{1}' could not be found in the data source.";
   private static final String DELETING_CACHE_MSG = "Deleting record(s) from cache with [{0}] = '{1}'";
   private static final String TEMP_TABLE_NAME = "cdata_cc_temp";
   private static final String PARAM_PREFIX = "p";

   /**
    * The connection is also stored as the logger, so it must implement Logger.
    */
   public CheckCacheExecutor(DbConnection connection) {
      super();
      this.missingFromCache = new ArrayList<CheckCacheExecutor.CachedRecord>();
      this.missingFromSource = new ArrayList<CheckCacheExecutor.CachedRecord>();
      this.outOfDate = new ArrayList<CheckCacheExecutor.CachedRecord>();
      this.connection = connection;
      this.logger = connection;
   }

   /**
    * The returned result set reports the number of differences found as its rows affected, not the
    * number of rows repaired. The method throws when the source table has no key columns.
    */
   public IResultSet execute(IDataAccess access, SqlCheckCacheStatement statement) throws Exception {
      IResultSet result;
      // Every path through the key-column branch ends in break done, so the throw after the if is
      // reached only when the table has no key columns.
      done: {
         this.convertDates = OptionsHelper.get(this.connection.getConnectionSettings(), null, null).convertDates;
         SqlTable sourceTable = statement.getSourceTable();
         ColumnInfo[] columns = SqlUtils2.getColumns(this.connection, sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());
         SqlCollection keyColumns = this.getKeyColumns(columns);
         if (keyColumns != null && keyColumns.size() != 0) {
            // The first name from getKeyNames that matches a real column serves as the date column
            // for range filtering and staleness checks. It is null when nothing matches.
            String dateColumn = this.findMatchingKeyColumn(columns, sourceTable);
            ColumnInfo parentKey = this.findReferencedKey(columns);
            SqlCollection cacheColumns;
            SqlCollection sourceColumns;
            String[] referenceParts;
            // With the option enabled, both sides compare on one column: the cache uses the key
            // column's own name and the source uses the second segment of its dotted reference.
            // For example, a reference of "Accounts.Id" gives the source column Id. A reference
            // with no '.' has no second segment to index.
            if (this.connection.isOptionEnabled(DbOptions.CheckCacheUseParentId) && parentKey != null) {
               cacheColumns = new SqlCollection();
               cacheColumns.add(new SqlGeneralColumn(parentKey.getColumnName()));
               referenceParts = StringUtils.split(parentKey.getReference(), true, ".");
               String parentColumn = referenceParts[1];
               sourceColumns = new SqlCollection();
               sourceColumns.add(new SqlGeneralColumn(parentColumn));
            } else {
               // Otherwise both sides share the same primary key collection. The query builders
               // clone it, so adding the date column does not change it.
               cacheColumns = keyColumns;
               sourceColumns = keyColumns;
            }

            SqlStatement sourceQuery = this.buildSourceQuery(statement, sourceColumns, dateColumn);
            SqlStatement cacheQuery = this.buildCacheQuery(statement, cacheColumns, dateColumn);
            // The cache is read through a fresh data access opened on the connection, and the
            // source through the caller's access. Both reads apply the same start and end bounds.
            Hashtable cacheRecords = this.queryRecords(this.connection.openDataAccess(false), cacheQuery, dateColumn, statement.getStartDate(), statement.getEndDate());
            Hashtable sourceRecords = this.queryRecords(access, sourceQuery, dateColumn, statement.getStartDate(), statement.getEndDate());
            // compareRecords removes matched keys from cacheRecords, so cacheRecords is no longer
            // complete afterwards.
            int differences = this.compareRecords(cacheRecords, sourceRecords, sourceColumns, dateColumn);
            // Rows missing from the cache and rows that are out of date are both re-cached, unless
            // the statement skips modified rows.
            if (statement.isWithRepair() && !statement.isSkipModified()) {
               this.repairModified(statement.getTable(), sourceTable, cacheColumns, this.missingFromCache);
               this.repairModified(statement.getTable(), sourceTable, cacheColumns, this.outOfDate);
            }

            if (statement.isWithRepair() && !statement.isSkipDeleted()) {
               this.repairDeleted(statement.getTable(), sourceTable, cacheColumns, this.missingFromSource);
            }

            // The in-sync message is logged only when all three lists are empty. The completion
            // message is logged either way.
            if (this.missingFromCache.size() == 0 && this.outOfDate.size() == 0 && this.missingFromSource.size() == 0) {
               this.logger.log("No inconsistencies found. Database is in-sync.", 1);
            }

            this.logger.log("CheckCache complete.", 1);
            // The count from compareRecords becomes the rows affected. For example, 2 rows missing
            // from the cache plus 1 out-of-date row gives 3.
            result = (new ResultSetBuilder(this.connection, null)).setRowsAffected(differences).build();
            break done;
         }

         throw ErrorMessages.create("", "The \"{0}\" table does not support CHECKCACHE statement, because \"{1}\" does not have a primary key.", new Object[]{sourceTable.getName(), sourceTable.getName()});
      }

      return result;
   }

   // Reads the key values (and the trailing date column, if any) of every row, keyed by the concatenated key values.
   private Hashtable<String, CheckCacheExecutor.CachedRecord> queryRecords(IDataAccess access, SqlStatement statement, String dateColumn, SqlExpression startDate, SqlExpression endDate) throws Exception {
      // The query builders append the date column last, so this flag means the final result column
      // is the date, not a key.
      boolean hasDateColumn = !StringUtils.isNullOrEmpty(dateColumn);
      QueryParameterCollection parameters = new QueryParameterCollection();
      IDataStatement dataStatement = null;
      IResultSet resultSet = null;
      SqlConditionNode condition = null;
      // With both bounds, the condition is date >= @1 AND date <= @2. With only one bound, that
      // bound always takes parameter 1.
      if (hasDateColumn) {
         RsbDateTime start = this.evaluateDateValue(startDate);
         RsbDateTime end = this.evaluateDateValue(endDate);
         if (start != null) {
            SqlCriteria lower = new SqlCriteria(new SqlGeneralColumn(dateColumn), ComparisonType.BIGGER_EQUAL, new SqlValueExpression("@1"));
            // With convertDates set, the bound is sent as UTC.
            parameters.add(new QueryParameter("1", Types.TIMESTAMP, this.convertDates ? start.toUtc() : start));
            if (end != null) {
               SqlCriteria upper = new SqlCriteria(new SqlGeneralColumn(dateColumn), ComparisonType.SMALLER_EQUAL, new SqlValueExpression("@2"));
               parameters.add(new QueryParameter("2", Types.TIMESTAMP, this.convertDates ? end.toUtc() : end));
               condition = new SqlCondition(lower, SqlLogicalOperator.And, upper);
            } else {
               condition = lower;
            }
         } else if (end != null) {
            SqlCriteria upper = new SqlCriteria(new SqlGeneralColumn(dateColumn), ComparisonType.SMALLER_EQUAL, new SqlValueExpression("@1"));
            parameters.add(new QueryParameter("1", Types.TIMESTAMP, this.convertDates ? end.toUtc() : end));
            condition = upper;
         }

         // The range is ANDed onto any criteria the statement already has, such as a nested
         // query's own WHERE. The statement passed in is modified in place.
         if (condition != null) {
            if (statement.getCriteria() == null) {
               statement.setCriteria(condition);
            } else {
               statement.setCriteria(new SqlCondition(statement.getCriteria(), SqlLogicalOperator.And, condition));
            }
         }
      }

      // The statement is rendered as SQL text in the connection's dialect and parsed again before
      // it runs.
      SqlBuilder builder = SqlBuilder.createBuilder(this.connection.getDialect());
      builder.setStatement(statement);
      SqlParser parser = SqlParser.Parse(builder.build());

      Hashtable result;
      try {
         dataStatement = access.createStatement(new SQLQuery(parser, 1));
         resultSet = access.executeQuery(dataStatement, parameters, 0);
         Hashtable records = new Hashtable();
         int columnCount = resultSet.getColumnCount();

         while(resultSet.next()) {
            // The key is each string value prefixed by its length, or "-;" for null; for example,
            // "10" and "A" give "2:101:A". A later row with the same key replaces the earlier one.
            String key = "";
            CheckCacheExecutor.CachedRecord record = new CheckCacheExecutor.CachedRecord();
            // The date column is left out of columnValues, so columnValues holds exactly one
            // string per key column, in select order.
            record.columnValues = hasDateColumn ? new String[columnCount - 1] : new String[columnCount];

            for(int index = 0; index < columnCount; ++index) {
               if (!hasDateColumn || index != columnCount - 1) {
                  // Each key value is read as text.
                  record.columnValues[index] = (String)resultSet.getValue(index, Types.VARCHAR);
                  key = key + (record.columnValues[index] == null ? "-;" : record.columnValues[index].length() + ":" + record.columnValues[index]);
               } else {
                  Object value = resultSet.getValue(index, Types.TIMESTAMP);
                  // A date value of any other type, or null, leaves dateValue at its default
                  // RsbDateTime(0L).
                  if (value instanceof Timestamp) {
                     record.dateValue = new RsbDateTime((Timestamp)value);
                  } else if (value instanceof RsbDateTime) {
                     record.dateValue = (RsbDateTime)value;
                  }
               }
            }

            records.put(key, record);
         }

         result = records;
      } finally {
         if (resultSet != null) {
            resultSet.close();
         }

         if (dataStatement != null) {
            dataStatement.close();
         }

      }

      return result;
   }

   /**
    * When the AGAINST table is a nested query, that query is reused and only its column list is
    * replaced. Otherwise a plain select on the source table is built.
    */
   private SqlStatement buildSourceQuery(SqlCheckCacheStatement statement, SqlCollection<SqlColumn> columns, String dateColumn) {
      SqlStatement query;
      if (statement.getAgainstTable() != null && statement.getAgainstTable().isNestedQueryTable()) {
         query = statement.getAgainstTable().getQuery();
      } else {
         query = new SqlSelectStatement(null);
         query.setTable(statement.getSourceTable());
      }

      SqlCollection queryColumns = (SqlCollection)columns.clone();
      if (!StringUtils.isNullOrEmpty(dateColumn)) {
         // The date column must come last, because queryRecords treats the final column as the
         // date.
         queryColumns.add(new SqlGeneralColumn(dateColumn));
      }

      query.setColumns(queryColumns);
      return query;
   }

   /**
    * Builds the cache-side counterpart of buildSourceQuery: a select of the same key columns, plus
    * the date column last, from the cache table.
    */
   private SqlStatement buildCacheQuery(SqlCheckCacheStatement statement, SqlCollection<SqlColumn> columns, String dateColumn) {
      SqlSelectStatement query = new SqlSelectStatement(null);
      query.setTable(statement.getTable());
      SqlCollection queryColumns = (SqlCollection)columns.clone();
      if (!StringUtils.isNullOrEmpty(dateColumn)) {
         queryColumns.add(new SqlGeneralColumn(dateColumn));
      }

      query.setColumns(queryColumns);
      return query;
   }

   /**
    * Key columns are returned in metadata order, and the result is empty when no column is a key.
    * The order sets the order of the parameters used by repair and logging.
    */
   private SqlCollection<SqlColumn> getKeyColumns(ColumnInfo[] columns) {
      SqlCollection keyColumns = new SqlCollection();

      for (ColumnInfo column : columns) {
         String columnName = column.getColumnName();
         if (column.getIsKey()) {
            keyColumns.add(new SqlGeneralColumn(columnName));
         }
      }

      return keyColumns;
   }

   /**
    * Returns the first key column that has a non-empty reference, or null when none does.
    */
   private ColumnInfo findReferencedKey(ColumnInfo[] columns) {
      for (ColumnInfo column : columns) {
         if (column.getIsKey() && !StringUtils.isNullOrEmpty(column.getReference())) {
            return column;
         }
      }

      return null;
   }

   /**
    * The outer break makes the earliest name from getKeyNames that matches a column win. The name
    * is returned as getKeyNames spells it, not as the column is spelled.
    */
   private String findMatchingKeyColumn(ColumnInfo[] columns, SqlTable table) throws SqlException {
      String match = null;
      String[] keyNames = SqlUtils2.getKeyNames(this.connection, table, this.connection.getLogger());
      if (keyNames != null) {
         for (String keyName : keyNames) {
            for (ColumnInfo column : columns) {
               if (StringUtils.matchesName(keyName, column.getColumnName())) {
                  match = keyName;
                  break;
               }
            }

            if (!StringUtils.isNullOrEmpty(match)) {
               break;
            }
         }
      }

      return match;
   }

   /**
    * Each source key is looked up in the cache, and matched keys are removed from cacheRecords, so
    * the cache entries that remain afterwards exist only in the cache. For example, source {A,B}
    * and cache {B,C} give A missing from the cache and C missing from the source, for 2
    * differences, or 3 if B's dates differ.
    */
   private int compareRecords(Hashtable<String, CheckCacheExecutor.CachedRecord> cacheRecords, Hashtable<String, CheckCacheExecutor.CachedRecord> sourceRecords, SqlCollection<SqlColumn> columns, String dateColumn) throws Exception {
      Enumeration sourceKeys = sourceRecords.keys();
      boolean hasDateColumn = !StringUtils.isNullOrEmpty(dateColumn);
      int differences = 0;

      while(true) {
         while(sourceKeys.hasMoreElements()) {
            String key = (String)sourceKeys.nextElement();
            CheckCacheExecutor.CachedRecord sourceRecord = sourceRecords.get(key);
            if (cacheRecords.containsKey(key)) {
               // Without a date column, a key present on both sides never counts as out of date.
               if (hasDateColumn) {
                  CheckCacheExecutor.CachedRecord cacheRecord = cacheRecords.get(key);
                  // A null date on either side counts as a difference, as do two unequal dates.
                  if (cacheRecord.dateValue == null || sourceRecord.dateValue == null || !cacheRecord.dateValue.isEqualTo(sourceRecord.dateValue)) {
                     this.outOfDate.add(sourceRecord);
                     this.logRecord("Record from source with [{0}] = '{1}' is out of date in the cache.", columns, sourceRecord, 2);
                     ++differences;
                  }
               }

               cacheRecords.remove(key);
            } else {
               this.logRecord("Record from source with [{0}] = '{1}' could not be found in the cache.", columns, sourceRecord, 2);
               this.missingFromCache.add(sourceRecord);
               ++differences;
            }
         }

         // Whatever is left in the cache had no matching source row.
         if (cacheRecords.size() > 0) {
            Enumeration cacheKeys = cacheRecords.keys();

            while(cacheKeys.hasMoreElements()) {
               String key = (String)cacheKeys.nextElement();
               CheckCacheExecutor.CachedRecord cacheRecord = cacheRecords.get(key);
               this.missingFromSource.add(cacheRecord);
               this.logRecord("Record from cache with [{0}] = '{1}' could not be found in the data source.", columns, cacheRecord, 2);
               ++differences;
            }
         }

         return differences;
      }
   }

   private String buildCacheStatementSql(SqlTable cacheTable, SqlTable sourceTable, SqlCollection<SqlColumn> keyColumns) throws Exception {
      SqlSelectStatement select = new SqlSelectStatement(null);
      select.setTable(sourceTable);
      SqlCollection selectColumns = new SqlCollection();
      selectColumns.add(new SqlWildcardColumn());
      select.setColumns(selectColumns);
      select.setCriteria(this.buildKeyCriteria(keyColumns));
      SqlCacheStatement cacheStatement = new SqlCacheStatement(null);
      cacheStatement.setTable(cacheTable);
      cacheStatement.setCacheStatement(select);
      SqlBuilder builder = SqlBuilder.createBuilder(this.connection.getDialect());
      builder.setStatement(cacheStatement);
      return builder.build();
   }

   private String buildDeleteSql(SqlTable table, SqlCollection<SqlColumn> keyColumns) throws Exception {
      SqlDeleteStatement delete = new SqlDeleteStatement(null);
      delete.setTable(table);
      delete.setCriteria(this.buildKeyCriteria(keyColumns));
      SqlBuilder builder = SqlBuilder.createBuilder(this.connection.getDialect());
      builder.setStatement(delete);
      return builder.build();
   }

   /**
    * For each record, the parameters p0…pn are set from columnValues by position. This relies on
    * columnValues having one entry per key column in the same order. The method returns the total
    * rows affected across all records.
    */
   private int repairModified(SqlTable cacheTable, SqlTable sourceTable, SqlCollection<SqlColumn> keyColumns, ArrayList<CheckCacheExecutor.CachedRecord> records) throws Exception {
      int rowsAffected = 0;
      QueryParameterCollection parameters = new QueryParameterCollection();
      String cacheSql = this.buildCacheStatementSql(cacheTable, sourceTable, keyColumns);

      int index;
      for(index = 0; index < keyColumns.size(); ++index) {
         parameters.add(new QueryParameter("p" + index, null));
      }

      for(index = 0; index < records.size(); ++index) {
         CheckCacheExecutor.CachedRecord record = records.get(index);

         for(int param = 0; param < parameters.size(); ++param) {
            parameters.get(param).setValue(record.columnValues[param]);
         }

         // A fresh command is created for each record. A TempTableCommand has its target table
         // name set to the fixed temp name before it runs.
         PreparedCommand command = (new StatementFactory()).create(this.connection, 1, cacheSql);
         if (command instanceof TempTableCommand) {
            ((TempTableCommand)command).target.tableName = "cdata_cc_temp";
         }

         IResultSet resultSet = null;
         try {
            resultSet = command.execute(parameters);
            rowsAffected += resultSet.getRowsAffected();
         } finally {
            if (resultSet != null) {
               resultSet.close();
            }

         }
      }

      return rowsAffected;
   }

   // Re-caches each record; a record that the source no longer returns is deleted from the cache.
   private int repairDeleted(SqlTable cacheTable, SqlTable sourceTable, SqlCollection<SqlColumn> keyColumns, ArrayList<CheckCacheExecutor.CachedRecord> records) throws Exception {
      int rowsAffected = 0;
      QueryParameterCollection parameters = new QueryParameterCollection();
      String cacheSql = this.buildCacheStatementSql(cacheTable, sourceTable, keyColumns);
      String deleteSql = this.buildDeleteSql(cacheTable, keyColumns);

      int index;
      for(index = 0; index < keyColumns.size(); ++index) {
         parameters.add(new QueryParameter("p" + index, null));
      }

      StatementFactory factory = new StatementFactory();
      // Deletes run through a separate data access on the cache, opened once for all records.
      IDataAccess cacheAccess = this.connection.openDataAccess(false);

      for(index = 0; index < records.size(); ++index) {
         CheckCacheExecutor.CachedRecord record = records.get(index);

         for(int param = 0; param < parameters.size(); ++param) {
            parameters.get(param).setValue(record.columnValues[param]);
         }

         PreparedCommand command = factory.create(this.connection, 1, cacheSql);
         if (command instanceof TempTableCommand) {
            ((TempTableCommand)command).target.tableName = "cdata_cc_temp";
         }

         // Starts at -1 so that only an explicit zero row count, not a failed read, leads to a
         // delete.
         int cachedRows = -1;
         IResultSet resultSet = null;

         try {
            resultSet = command.execute(parameters);
            cachedRows = resultSet.getRowsAffected();
         } finally {
            if (resultSet != null) {
               resultSet.close();
            }

         }

         // When re-caching by key copies no rows, the source no longer returns that key, so the
         // same bound parameters drive the delete of the cached row.
         if (cachedRows == 0) {
            IDataStatement deleteStatement = null;

            try {
               deleteStatement = cacheAccess.createStatement(new SQLQuery(SqlParser.Parse(deleteSql), 1));
               resultSet = cacheAccess.executeQuery(deleteStatement, parameters, 0);
            } finally {
               if (resultSet != null) {
                  resultSet.close();
               }

               if (deleteStatement != null) {
                  deleteStatement.close();
               }

            }
         }
      }

      return rowsAffected;
   }

   private SqlConditionNode buildKeyCriteria(SqlCollection<SqlColumn> keyColumns) {
      SqlConditionNode condition = null;

      for(int index = 0; index < keyColumns.size(); ++index) {
         SqlColumn column = keyColumns.get(index);
         SqlCriteria criteria = new SqlCriteria(column, ComparisonType.EQUAL, new SqlValueExpression("@p" + index));
         if (condition == null) {
            condition = criteria;
         } else {
            condition = new SqlCondition(condition, SqlLogicalOperator.And, criteria);
         }
      }

      return condition;
   }

   /**
    * A level of -1 always logs. Any other level logs only when it is at or below the connection's
    * log level. For example, key columns Id and Region with values 10 and EU produce [Id,Region] =
    * '10,EU'.
    */
   private void logRecord(String message, SqlCollection<SqlColumn> columns, CheckCacheExecutor.CachedRecord record, int level) {
      if (level == -1 || level <= this.connection.getLogLevel()) {
         String names = "";
         String values = "";

         for(int index = 0; index < columns.size(); ++index) {
            if (names.length() > 0) {
               names = names + ",";
               values = values + ",";
            }

            names = names + columns.get(index).getColumnName();
            values = values + record.columnValues[index];
         }

         this.logger.log(StringUtils.format(message, new String[]{names, values}), level);
      }
   }

   /**
    * A null expression means no bound. A literal is parsed from its text. A formula column is
    * evaluated in the connection's formula context and must yield an RsbDateTime. Any other
    * expression throws, quoting its value when it can be evaluated and an empty token otherwise.
    */
   private RsbDateTime evaluateDateValue(SqlExpression expression) throws Exception {
      if (expression == null) {
         return null;
      } else if (expression instanceof SqlValueExpression) {
         return RsbDateTime.parse(expression.evaluate().getOriginalValue().toString());
      } else if (!(expression instanceof SqlFormulaColumn)) {
         String token = "";
         if (expression.isEvaluatable()) {
            token = expression.evaluate().getOriginalValue().toString();
         }

         throw ErrorMessages.create("", "Unexpected token encountered: [{0}].", new Object[]{token});
      } else {
         SqlFormulaColumn formula = (SqlFormulaColumn)expression;
         FormulaEvaluationContext context = this.connection.getFormulaContext();
         Object value = new ExpressionBuilder().build(expression).evaluate(context, null);
         if (value instanceof RsbDateTime) {
            return (RsbDateTime)value;
         } else {
            throw ErrorMessages.create("", "The method '{0}' is not supported yet.", new Object[]{formula.getColumnName()});
         }
      }
   }

   /**
    * Holds one row's key values as strings in select order, plus its date value. The date defaults
    * to RsbDateTime(0L) when the row gives none that can be read.
    */
   class CachedRecord {
      public String[] columnValues = null;
      public RsbDateTime dateValue = new RsbDateTime(0L);

      CachedRecord() {
         super();
      }
   }
}
