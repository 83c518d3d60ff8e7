/*
 * Adapts a generic data-access base to an Oracle database reached through an OCI JDBC driver,
 * covering version detection, column and result metadata, Oracle-specific SQL and bulk-write and
 * change-capture support. Reads and writes go through the inherited statement helpers. Generated
 * SQL first passes through a name-length modifier sized from the server version, then through an
 * Oracle dialect that adds ROWNUM paging. Bulk writes share state across calls: createTempTable
 * registers session temp tables, preWrite records and disables a target's indexes and primary
 * keys, postWrite restores them, and mergeTable folds a temp table into its target. Replication
 * requires checkReplication to run before the first getReplicator call, because it picks between
 * log-based and flashback capture.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.Dialect;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.OracleDialect;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SpInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Instances hold per-connection state (cached version, log mode, pending index list, temp table
 * names, replicator), so each connection needs its own instance.
 */
public class OracleOciDataAccess extends BaseDataAccess {
   public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.oracleoci.OracleOciConnection";
   public static final String DRIVER_CLASS_NAME = "cdata.jdbc.oracleoci.OracleOciDriver";
   /**
    * Cached result of queryLogInfo, filled on the first checkReplication call and reused
    * afterwards.
    */
   protected LogModeInfo logInfo;
   private static final int DEFAULT_NAME_MAX_LENGTH = 30;
   private static final int MAX_NAME_LENGTH_12C = 128;
   private static final int VERSION_12C = 12;
   /**
    * Upper bound on generated identifier lengths, set once by initialize and read by the name
    * modifier, createTempTable and every resolveTable call.
    */
   private int tableNameMaxSize;
   /**
    * Index and constraint records added by preWrite and removed by postWrite as each one is
    * restored; entries for several tables can coexist and are told apart by tableName.
    */
   private Vector<IndexConstraintInfo> pendingIndexes = new Vector<>();
   /**
    * Names of temp tables created by this instance, created lazily; preWrite, postWrite and
    * truncateTempTable test membership by table name.
    */
   private List<String> tempTableNames = null;
   /**
    * Created on the first getReplicator call and reused for the life of the connection; disconnect
    * stops it.
    */
   private Replicator replicator;
   /**
    * Chosen by checkReplication and read by getReplicator; it stays true unless checkReplication
    * falls back to flashback capture.
    */
   private boolean useLogBasedCapture = true;
   /**
    * While true, preWrite and postWrite skip any table listed in tempTableNames.
    */
   private boolean skipTempTableWrites = true;

   public OracleOciDataAccess(IDataConnection dataConnection) {
      super(dataConnection);
   }

   @Override
   protected void initialize(boolean firstInitialize) throws Exception {
      // The base initialization runs first because getVersion below issues a query through the
      // connection it sets up.
      super.initialize(firstInitialize);
      // identifierMode is reset on every initialize, not only the first.
      this.identifierMode = 1;
      if (firstInitialize) {
         // Servers at major version 12 or later allow names up to 128 characters; older ones allow
         // 30.
         int max = this.getVersion().major >= VERSION_12C?MAX_NAME_LENGTH_12C:DEFAULT_NAME_MAX_LENGTH;
         // A missing or unparsable setting falls back to the version limit. For example, on a 12c
         // server a setting of "200" is clamped to 128 by the next check, while "64" is kept.
         this.tableNameMaxSize = StringUtils.parseIntOr(this.getSetting("tablenamemaxsize"), max);
         // -1 is treated as "use the server maximum", the same as a value above it.
         if (this.tableNameMaxSize > max || this.tableNameMaxSize == -1) {
            this.tableNameMaxSize = max;
         }
      }

   }

   @Override
   public String getProductName() {
      return "CDataOracleDataAccess";
   }

   @Override
   public ConnectionSettings getOptions() {
      // The inherited options are fetched again and overwritten on each call, so these three
      // values win over anything the base class sets.
      this.settings = super.getOptions();
      this.settings.mode = ConnectionSettings.MODE_ONE;
      // The debugging flag is what createColumnInfo and createMetaInfos check before tagging DATE
      // and TIMESTAMP columns as local date-times.
      this.settings.debugging = true;
      this.settings.logging = true;
      return this.settings;
   }

   @Override
   public DatabaseVersion getVersion() throws Exception {
      // The version is queried once per instance and cached; later calls reuse it even after
      // reconnecting.
      if(this.databaseVersion == null) {
         this.databaseVersion = this.queryVersion();
      }

      return this.databaseVersion;
   }

   /**
    * Reads the first Oracle row of PRODUCT_COMPONENT_VERSION and keeps only the first two
    * dot-separated parts. For example, "19.3.0.0.0" gives major 19, minor 3.
    */
   private DatabaseVersion queryVersion() throws SqlException {
      IDataStatement statement = null;
      IResultSet resultSet = null;

      try {
         SQLQuery query = new SQLQuery(SqlParser.Parse("SELECT VERSION FROM PRODUCT_COMPONENT_VERSION WHERE PRODUCT LIKE \'Oracle%\'"), 1);
         statement = this.createStatement(query);
         resultSet = this.executeQuery(statement, null, 0);
         // With no matching row the method falls through to the 12.0 default at the end, so
         // newer-server name limits apply.
         if(resultSet.next()) {
            String version = (String)resultSet.getValue(0);
            this.log(5, "Current database version: ", new String[]{version});
            // A version string without a dot makes tokens[1] fail; that error, like any other
            // here, is rethrown as a SqlException.
            String[] tokens = StringUtils.split(version, '.');
            return new DatabaseVersion(StringUtils.parseInt(tokens[0]), StringUtils.parseInt(tokens[1]));
         }
      } catch (Exception e) {
         throw new SqlException("[Oracle]", "Failed to check the database version", e);
      } finally {
         // Result set and statement are closed separately and close errors are swallowed, so a
         // close failure cannot hide the version result or the original error.
         if(resultSet != null) {
            try {
               resultSet.close();
            } catch (Exception ignored) {
            }
         }

         if(statement != null) {
            try {
               statement.close();
            } catch (Exception ignored) {
            }
         }

      }

      return new DatabaseVersion(VERSION_12C, 0);
   }

   @Override
   public ColumnInfo[] getColumns(String catalog, String schema, String tableName, String columnName) throws Exception {
      this.checkConnection();
      // Only catalog, schema and table are logged; the column filter is accepted but not passed
      // on, and listColumns returns every column of the table.
      this.log(StringUtils.format("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schema, tableName}), 2);
      return this.listColumns(catalog, schema, tableName);
   }

   @Override
   protected DriverFactory createDriver(String connectionUrl, String user, HashMap<String, String> settings) throws Exception {
      // The URL, user and settings arguments are not used; the OCI driver class is always loaded
      // by name.
      return DriverFactory.create("cdata.jdbc.oracleoci.OracleOciDriver");
   }

   @Override
   protected StatementModifier createSqlModifier() {
      // Depends on initialize having set tableNameMaxSize; before that the limit is still zero.
      return new NameLimitModifier(this, this.tableNameMaxSize, false, true);
   }

   @Override
   protected Vector getTypeInfos() {
      Vector results = new Vector();
      FunctionParameter item = new FunctionParameter();
      item.name = "VARCHAR2";
      item.precision = 12;
      item.scale = 4000;
      item.format = "VARCHAR2({0})";
      item.description = "length";
      item.category = "VARCHAR";
      item.nullable = false;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      // CLOB covers the same VARCHAR code as the entry above, but with an int-maximum size bound
      // and no length placeholder.
      item = new FunctionParameter();
      item.name = "CLOB";
      item.precision = 12;
      item.scale = 2147483647;
      item.format = "CLOB";
      item.description = null;
      item.category = "VARCHAR";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "CHAR";
      item.precision = 1;
      item.scale = 255;
      item.format = "CHAR({0})";
      item.description = "length";
      item.category = "CHAR";
      item.nullable = false;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      // A second VARCHAR2 entry under the CHAR category, set apart from the first by
      // precisionOverride.
      item = new FunctionParameter();
      item.name = "VARCHAR2";
      item.precisionOverride = 12;
      item.precision = 1;
      item.scale = 2147483647;
      item.format = "VARCHAR2({0})";
      item.description = "length";
      item.category = "CHAR";
      item.nullable = false;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      // NUMBER stands in for booleans (code 16 is java.sql.Types.BOOLEAN); convertValue writes
      // them as 1 or 0.
      item.name = "NUMBER";
      item.precisionOverride = 3;
      item.precision = 16;
      item.scale = 38;
      item.format = "NUMBER";
      item.description = null;
      item.category = "BIT";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "BLOB";
      item.precision = -2;
      item.scale = 2147483647;
      item.format = "BLOB";
      item.description = null;
      item.category = "BINARY";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "BLOB";
      item.precision = -3;
      item.scale = 2147483647;
      item.format = "BLOB";
      item.description = null;
      item.category = "VARBINARY";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "NUMBER";
      item.precision = -5;
      item.scale = 38;
      item.format = "NUMBER";
      item.description = null;
      item.category = "BIGINT";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "NUMBER";
      item.precision = 4;
      item.scale = 38;
      item.format = "NUMBER";
      item.description = null;
      item.category = "INTEGER";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "NUMBER";
      item.precision = 5;
      item.scale = 38;
      item.format = "NUMBER";
      item.description = null;
      item.category = "SMALLINT";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "NUMBER";
      item.precision = 6;
      item.scale = 38;
      item.format = "NUMBER";
      item.description = null;
      item.category = "FLOAT";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "NUMBER";
      item.precision = 8;
      item.scale = 38;
      item.format = "NUMBER";
      item.description = null;
      item.category = "DOUBLE";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "NUMBER";
      item.precision = 3;
      item.scale = 38;
      item.format = "NUMBER";
      item.description = null;
      item.category = "DECIMAL";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      // Oracle DATE serves the DATE code, and TIMESTAMP serves both the TIME and TIMESTAMP codes
      // below.
      item = new FunctionParameter();
      item.name = "DATE";
      item.precision = 91;
      item.scale = 7;
      item.format = "DATE";
      item.description = null;
      item.category = "DATE";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "TIMESTAMP";
      item.precision = 92;
      item.scale = 11;
      item.format = "TIMESTAMP";
      item.description = null;
      item.category = "TIME";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      item = new FunctionParameter();
      item.name = "TIMESTAMP";
      item.precision = 93;
      item.scale = 11;
      item.format = "TIMESTAMP";
      item.description = null;
      item.category = "TIMESTAMP";
      item.nullable = true;
      item.searchable = true;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      // UUIDs are stored as 36-character VARCHAR2 text, matching convertValue, which turns UUID
      // values into strings.
      item = new FunctionParameter();
      item.name = "VARCHAR2(36)";
      item.precision = 66647;
      item.scale = 36;
      item.format = "VARCHAR2({0})";
      item.description = null;
      item.category = "UUID";
      item.nullable = false;
      item.searchable = false;
      item.defaultValue = null;
      item.example = null;
      results.add(item);
      return results;
   }

   @Override
   protected ColumnInfo createColumnInfo(ResultReader reader, String catalog, String schema, String tableName, List<String> primaryKeys, List<String> extendProperties) throws Exception {
      String catalogName = reader.getString("CatalogName", catalog);
      String schemaName = reader.getString("SchemaName", schema);
      String tabName = reader.getString("TableName", tableName);
      String colName = reader.getString("ColumnName");
      int dataType = reader.getInt("DataType", -99);
      int width = reader.getInt("Length", 2000);
      String searchable = this.getSearchable(reader.getInt("DataType", -99), "");
      int precision = reader.getInt("NumericPrecision");
      int scale = reader.getInt("NumericScale");
      boolean autoIncrement = reader.getBoolean("IsAutoIncrement");
      String remarks = reader.getString("Description");
      boolean nullable = StringUtils.parseBoolean(reader.getString("IsNullable"), true);
      boolean readOnly = reader.getBoolean("IsReadOnly");
      boolean generatedColumn = reader.getBoolean("IsGeneratedColumn");
      boolean hidden = reader.getBoolean("IsHidden");
      // The pseudo-column flag passed to ColumnInfo is fixed at true here; the reader's own
      // IsPseudoColumn value travels separately in the params list.
      boolean pseudoColumn = true;
      boolean keyColumn = reader.getBoolean("IsKey");
      // Columns not marked as keys by the reader can still become keys through the caller's
      // primary key list, which is matched by exact name.
      if(!keyColumn && primaryKeys != null) {
         keyColumn = primaryKeys.contains(colName);
      }

      int flags = 0;
      // params is a flat list of alternating name and value entries, so every add of a name must
      // be followed by its value.
      List params = new ArrayList();
      params.add("SystemDataType");
      String dataTypeName = reader.getString("DataTypeName");
      params.add(dataTypeName);
      // Matches bare DATE or TIMESTAMP and their parenthesised precision forms such as
      // "TIMESTAMP(6)", but not "TIMESTAMP(6) WITH TIME ZONE", because of the end anchor.
      if(this.getOptions().debugging && (dataTypeName.matches("^TIMESTAMP(?:\\(\\d+\\))?$") || dataTypeName.matches("^DATE(?:\\(\\d+\\))?$"))) {
         params.add("IsLocalDateTime");
         params.add("true");
      }

      // Each extended property name is added together with the reader's value for it, keeping the
      // name and value pairs intact.
      if(extendProperties != null && extendProperties.size() > 0) {
         for(int i = 0; i < extendProperties.size(); ++i) {
            params.add(extendProperties.get(i));
            params.add(reader.getString(extendProperties.get(i)));
         }
      }

      params.add("isSearchable");
      params.add(searchable);
      params.add("IsPseudoColumn");
      params.add(reader.getString("IsPseudoColumn"));
      return new ColumnInfo(reader.getInt("Ordinal"), catalogName, schemaName, tabName, colName, dataType, flags, width, precision, scale, generatedColumn, pseudoColumn, hidden, nullable, readOnly, keyColumn, autoIncrement, remarks, null, params);
   }

   @Override
   public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int paramQueryScenarioType) throws Exception {
      // Before a DROP TABLE runs, the table is truncated if it is one of this instance's temp
      // tables. Other DROP targets and all other statement types go straight to the base method.
      if(statement.getQuery().getQuery().getStatementType() == StatementType.DROP) {
         SqlDropStatement table = statement.getQuery().getQuery().getDrop();
         if(table != null && StringUtils.equalsIgnoreCase("TABLE", table.dropTargetType())) {
            this.truncateTempTable(table.getTable());
         }
      }

      return super.executeQuery(statement, parameters, paramQueryScenarioType);
   }

   @Override
   protected List<MetaInfo> createMetaInfos(ResultSet resultSet, SqlStatement statement) throws Exception {
      // Builds one MetaInfo per result column. JDBC metadata indexes start at 1, while MetaInfo
      // ordinals start at 0.
      ResultSetMetaData meta = resultSet.getMetaData();
      int columnCount = resultSet.getMetaData().getColumnCount();
      ArrayList metas = new ArrayList();

      for(int i = 0; i < columnCount; ++i) {
         int index = i + 1;
         String catalog = null;

         // Catalog lookup is optional and any Throwable is ignored, leaving catalog null.
         try {
            catalog = meta.getCatalogName(index);
         } catch (Throwable ignored) {
         }

         String schema = meta.getSchemaName(index);
         String table = null;
         String alias = null;
         // Source tables come from the parsed statement only when its column list lines up
         // one-to-one with the result columns; otherwise positions could point at the wrong table.
         if(statement != null && statement.getColumns() != null && statement.getColumns().size() == columnCount) {
            SqlTable tab = this.findColumnTable(statement, i);
            if(tab != null) {
               table = tab.getName();
               alias = tab.getAlias();
            }
         }

         // Fallback when no statement table was found: the driver-reported table name, or "" when
         // null, is used as both name and alias.
         if(table == null) {
            table = meta.getTableName(index) == null?"":meta.getTableName(index);
            alias = table;
         }

         String name = meta.getColumnLabel(index);
         boolean isKey = false;
         int dataType = this.toSqlType(meta.getColumnType(index));
         String sqlDataType = JdbcTypeNames.nameOf(dataType);
         // A reported type name of "uniqueidentifier" or "UUID" overrides the mapped JDBC type, so
         // convertValue later sees JdbcTypeNames.UUID.
         if(StringUtils.equals("uniqueidentifier", meta.getColumnTypeName(index)) || StringUtils.equals("UUID", meta.getColumnTypeName(index))) {
            sqlDataType = "UUID";
            dataType = JdbcTypeNames.UUID;
         }

         List params = new ArrayList();
         params.add("SystemDataType");
         params.add(sqlDataType);
         String dataTypeName = meta.getColumnTypeName(i + 1);
         if(this.getOptions().debugging && (dataTypeName.matches("^TIMESTAMP(?:\\(\\d+\\))?$") || dataTypeName.matches("^DATE(?:\\(\\d+\\))?$"))) {
            params.add("IsLocalDateTime");
            params.add("true");
         }

         // The column label is used both as name and as alias. Nullability counts as true for any
         // isNullable result other than columnNoNulls (0), so unknown counts as nullable.
         MetaInfo metaInfo = new MetaInfo(index - 1, catalog, schema, table, alias, name, name, dataType, 0, meta.getColumnDisplaySize(index), meta.getPrecision(index), meta.getScale(index), false, false, false, meta.isNullable(index) != 0, meta.isReadOnly(index), isKey, meta.isAutoIncrement(index), (String)null, (String)null, params);
         metas.add(metaInfo);
      }

      return metas;
   }

   @Override
   public TransferResult adjustWriteOptions(IResultSet sourceReader, SqlTable target, TransferOptions writeOptions) throws Exception {
      TransferOptions options = writeOptions.getOptions();
      // When option 1 is on and bit 32 is set, bit 32 is cleared in place: -33 is ~32. For
      // example, flags 35 become 3.
      if(options.isEnabled(1) && options.hasFlag(32)) {
         options.flags &= -33;
         this.log(2, Messages.texts.getText(this.getLocale()), "The column data type alteration is disabled.", new Object[0]);
      }

      return super.adjustWriteOptions(sourceReader, target, options);
   }

   @Override
   public void mergeTable(SqlTable source, SqlTable target, TransferOptions transferOptions) throws Exception {
      if(!this.supportsMerge()) {
         throw new MergeUnsupportedException(ErrorFactory.create("The merge operation is not supported in {0} data base.", new Object[]{this.getDatabaseName()}));
      } else {
         // Every target column goes into the merge column list; only those accepted by
         // TempTableSupport.isIncluded become match keys in the ON clause.
         ColumnInfo[] columnInfos = this.getColumns(target.getCatalog(), target.getSchema(), target.getName(), null);
         ArrayList names = new ArrayList();
         ArrayList indexes = new ArrayList();

         for(int i = 0; i < columnInfos.length; ++i) {
            ColumnInfo info = columnInfos[i];
            names.add(info.getColumnName());
            if(TempTableSupport.isIncluded(info, transferOptions)) {
               indexes.add(Integer.valueOf(i));
            }
         }

         // The boxed key positions are copied into a plain int array, keeping the order in which
         // they were found.
         int[] matchedColumns = new int[indexes.size()];

         for(int j = 0; j < matchedColumns.length; ++j) {
            matchedColumns[j] = ((Integer)indexes.get(j)).intValue();
         }

         // Both table names go through resolveTable with the same length limit used elsewhere, so
         // the temp table name here matches the one createTempTable produced.
         String sql = this.buildMergeSql(this.qualifiedTableName(this.resolveTable(target, this.tableNameMaxSize)), this.qualifiedTableName(this.resolveTable(source, this.tableNameMaxSize)), names, matchedColumns);
         // preWrite and postWrite wrap the merge. If the merge throws, postWrite still runs, but the
         // truncate of the source is not reached.
         this.preWrite(target);
         try {
            SQLQuery query = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
            this.runQuery(query, null, 0);
         } finally {
            this.postWrite(target);
         }
         // After a successful merge the temp table is emptied so the next batch starts from zero
         // rows.
         this.truncateTempTable(source);
      }
   }

   // Rebuilds the indexes and re-enables the primary keys that preWrite switched off.
   @Override
   public void postWrite(SqlTable target) {
      // The name is resolved before the temp-table check and before matching pending entries, so
      // it must match what preWrite stored.
      SqlTable table = this.resolveTable(target, this.tableNameMaxSize);
      if(this.tempTableNames != null && this.tempTableNames.contains(table.getName()) && this.skipTempTableWrites) {
         this.log(5, "Ignore PostWrite when the \'{0}\' table is the temp table. ", new Object[]{table.getName()});
      } else {
         try {
            int i;
            IndexConstraintInfo info;
            // Loops walk backwards so remove(i) never shifts an entry that has not been visited
            // yet.
            for(i = this.pendingIndexes.size() - 1; i >= 0; --i) {
               info = this.pendingIndexes.get(i);
               // Ordinary indexes are rebuilt in this first pass, before any primary key is
               // re-enabled in the second pass.
               if(StringUtils.equals(info.tableName, table.getName()) && !StringUtils.equals("P", info.constraintType)) {
                  this.log(5, "Enable the \'{0}\' index.", new Object[]{info.indexName});
                  this.runQuery(new SQLQuery(new SqlParser("ALTER INDEX " + info.indexName + " REBUILD", null, StatementType.UNKNOWN), 1), null, 0);
                  this.pendingIndexes.remove(i);
               }
            }

            for(i = this.pendingIndexes.size() - 1; i >= 0; --i) {
               info = this.pendingIndexes.get(i);
               if(StringUtils.equals(info.tableName, table.getName()) && StringUtils.equals("P", info.constraintType)) {
                  this.log(5, "Enable the \'{0}\' primary key. ", new Object[]{info.constraintName});
                  this.runQuery(new SQLQuery(new SqlParser("ALTER TABLE " + this.qualifiedTableName(table) + " ENABLE CONSTRAINT " + info.constraintName, null, StatementType.UNKNOWN), 1), null, 0);
                  this.pendingIndexes.remove(i);
               }
            }
         } catch (Exception e) {
            this.log(1, "Invoking postWrite is failed, ERROR: {0}", new Object[]{StringUtils.exceptionMessage(e)});
         }

      }
   }

   // Disables the target table's primary keys and marks its other indexes unusable before a bulk write.
   @Override
   public void preWrite(SqlTable target) {
      SqlTable table = this.resolveTable(target, this.tableNameMaxSize);
      if(this.tempTableNames != null && this.tempTableNames.contains(table.getName()) && this.skipTempTableWrites) {
         this.log(5, "Ignore PreWrite when the \'{0}\' table is the temp table. ", new Object[]{table.getName()});
      } else {
         StringBuilder filter = new StringBuilder();
         // The WHERE clause is built from whichever of schema and table name are present, with
         // single quotes doubled to keep the literals valid.
         if(!StringUtils.isEmpty(table.getSchema())) {
            filter.append(" i.TABLE_OWNER=\'").append(table.getSchema().replace("'", "''")).append("\'");
         }

         if(!StringUtils.isEmpty(table.getName()) && filter.length() > 0) {
            filter.append(" AND ");
            filter.append(" i.TABLE_NAME=\'").append(table.getName().replace("'", "''")).append("\'");
         } else if(!StringUtils.isEmpty(table.getName()) && filter.length() == 0) {
            filter.append(" i.TABLE_NAME=\'").append(table.getName().replace("'", "''")).append("\'");
         }

         // The LEFT JOIN keeps indexes with no constraint; for those, CONSTRAINT_TYPE reads as ""
         // below, so they are marked unusable rather than disabled.
         filter.insert(0, "SELECT i.INDEX_NAME, c.CONSTRAINT_TYPE, c.CONSTRAINT_NAME FROM ALL_INDEXES i LEFT JOIN USER_CONSTRAINTS c ON i.INDEX_NAME=c.INDEX_NAME AND i.TABLE_OWNER=c.OWNER WHERE ");
         ResultReader reader = null;

         try {
            try {
               reader = this.queryRows(filter.toString(), new QueryParameterCollection());

               while(reader.next()) {
                  IndexConstraintInfo info = new IndexConstraintInfo();
                  // Entries are tagged with the resolved table name, which is the key postWrite
                  // and the loop below match on.
                  info.tableName = table.getName();
                  info.indexName = reader.getString("INDEX_NAME", "");
                  info.constraintName = reader.getString("CONSTRAINT_NAME", "");
                  info.constraintType = reader.getString("CONSTRAINT_TYPE", "");
                  this.pendingIndexes.add(info);
               }
            } finally {
               if(reader != null) {
                  reader.close();
               }

            }

            // This loop walks the whole pending list, so entries for this table left over from an
            // earlier preWrite with no matching postWrite are run again.
            for(int i = 0; i < this.pendingIndexes.size(); ++i) {
               IndexConstraintInfo info = this.pendingIndexes.get(i);
               if(StringUtils.equals(info.tableName, table.getName())) {
                  // Primary keys ("P") are disabled through their constraint; every other index is
                  // marked UNUSABLE.
                  if(StringUtils.equals("P", info.constraintType)) {
                     this.log(5, "Disable the \'{0}\' primary key. ", new Object[]{info.constraintName});
                     this.runQuery(new SQLQuery(new SqlParser("ALTER TABLE " + this.qualifiedTableName(table) + " DISABLE CONSTRAINT " + info.constraintName, null, StatementType.UNKNOWN), 1), null, 0);
                  } else {
                     this.log(5, "Disable the \'{0}\' index.", new Object[]{info.indexName});
                     this.runQuery(new SQLQuery(new SqlParser("ALTER INDEX " + info.indexName + " UNUSABLE", null, StatementType.UNKNOWN), 1), null, 0);
                  }
               }
            }
         } catch (Exception e) {
            this.log(1, "Invoking preWrite is failed. ERROR: {0}", new Object[]{StringUtils.exceptionMessage(e)});
         }

      }
   }

   @Override
   public SqlTable createTempTable(SqlTable source, SqlTable target, boolean isDropIfExists, TransferOptions writeOptions) throws Exception {
      // Names are normalized, shortened to the length limit, and upper-cased when the server
      // stores upper-case identifiers, so later lookups find the created objects.
      String sourceTableName = this.truncateName(IdentifierUtils.normalize(source.getName(), this.rebuildOptions), this.tableNameMaxSize);
      sourceTableName = this.rebuildOptions.getStoresUpperCaseIdentifiers()?StringUtils.toUpperCase(sourceTableName):sourceTableName;
      String sourceSchemaName = IdentifierUtils.normalize(source.getSchema(), this.rebuildOptions);
      sourceSchemaName = this.rebuildOptions.getStoresUpperCaseIdentifiers()?StringUtils.toUpperCase(sourceSchemaName):sourceSchemaName;
      String targetTableName = this.truncateName(IdentifierUtils.normalize(target.getName(), this.rebuildOptions), this.tableNameMaxSize);
      targetTableName = this.rebuildOptions.getStoresUpperCaseIdentifiers()?StringUtils.toUpperCase(targetTableName):targetTableName;
      // The temp table takes the source schema with the target's name, which serves as both name
      // and alias.
      SqlTable tempTable = new SqlTable((String)null, sourceSchemaName, targetTableName, targetTableName);
      if(isDropIfExists) {
         this.dropTempTable(tempTable);
      }

      try {
         // The source columns are looked up under the processed source name; an empty result
         // aborts with an error.
         ColumnInfo[] sourceColumns = this.getColumns(source.getCatalog(), source.getSchema(), sourceTableName, null);
         if(sourceColumns == null || sourceColumns.length < 1) {
            throw new Exception("Lack of the column information.");
         }

         // Created as a GLOBAL TEMPORARY table with PRESERVE, matching Oracle's ON COMMIT PRESERVE
         // ROWS, so rows survive commits within the session.
         TempTableSupport.createTable(this, tempTable, sourceColumns, "GLOBAL TEMPORARY", "PRESERVE", writeOptions);
         this.skipTempTableWrites = true;
      } catch (Exception e) {
         // Any failure in lookup or creation is rethrown with the temp table's full name and the
         // cause message.
         throw ErrorFactory.create(this.getDatabaseName(), "Failed to create the temp table \'{0}\'. Error message: [{1}].", new Object[]{tempTable == null?"":tempTable.getFullName(), StringUtils.exceptionMessage(e)});
      }

      if(this.tempTableNames == null) {
         this.tempTableNames = new ArrayList();
      }

      // The name is registered only after a successful create; this makes preWrite and postWrite
      // skip the table and lets truncateTempTable act on it.
      this.tempTableNames.add(tempTable.getName());
      return tempTable;
   }

   @Override
   public String buildSql(SqlStatement statement) throws Exception {
      // The statement first goes through the name-length modifier, then is built with an Oracle
      // dialect and ROWNUM paging.
      SqlParser parser = new SqlParser(statement);
      StatementModifier modifier = this.createSqlModifier();
      if(modifier != null) {
         modifier.modify(parser);
      }

      OracleDialect dialect = new OracleDialect();
      dialect.setRebuildOptions(this.rebuildOptions);
      return this.buildPagedSql(parser, this.rebuildOptions, dialect);
   }

   @Override
   public Replicator getReplicator(boolean incremental, boolean replicateTruncates, boolean captureNewTables) {
      if(this.replicator == null) {
         if(this.useLogBasedCapture) {
            if(incremental) {
               this.replicator = new LogMinerReplicator(this, replicateTruncates, captureNewTables);
            } else {
               this.replicator = new PollingReplicator(this);
            }
         } else if(incremental) {
            this.replicator = new LogMinerTempReplicator(this, replicateTruncates, captureNewTables);
         } else {
            this.replicator = new PollingTempReplicator(this);
         }
      }

      return this.replicator;
   }

   @Override
   public void checkReplication(SqlTable table) throws SqlException {
      // Log mode is read from the database once per instance; later checks reuse it.
      if(this.logInfo == null) {
         this.logInfo = this.queryLogInfo();
      }

      // Log-based capture needs archive logging plus either database-wide all-column supplemental
      // logging, or minimal supplemental logging with an ALL COLUMN LOGGING group on this table.
      if(this.logInfo.archiveLogMode && (this.logInfo.supplementalLogAll || this.logInfo.supplementalLogMin && this.hasAllColumnLogging(table))) {
         this.useLogBasedCapture = true;
      } else {
         // The fallback needs the table to be listed in DBA_FLASHBACK_ARCHIVE_TABLES with status
         // ENABLED; otherwise replication is refused.
         if(!this.isFlashbackEnabled(table.getName())) {
            throw new SqlException("Replicate", "Please enable the Oracle LogMiner or Oracle Flashback Query when ReplicationType is set to ChangeDataCapture");
         }

         this.useLogBasedCapture = false;
      }

   }

   @Override
   public void disconnect() throws Exception {
      // The replicator is stopped while the connection is still open, before the base disconnect
      // runs.
      if(this.replicator != null) {
         this.replicator.stop();
      }

      super.disconnect();
   }

   @Override
   protected String buildProcedureCall(String procedureName, QueryParameterCollection parameters) {
      String params = "";
      String prefix = "";
      String executeCmd = null;
      String sourceStatement = StringUtils.normalize(procedureName.trim());
      // Text already starting with "?" or "call" is passed through and only wrapped in braces.
      if(!sourceStatement.startsWith("?") && !sourceStatement.startsWith("call")) {
         if(parameters != null) {
            for(int i = 0; i < parameters.size(); ++i) {
               QueryParameter parameter = parameters.get(i);
               // A parameter with direction 3 adds the "? = " prefix but no placeholder inside the
               // argument list.
               if(parameter.getDirection() == 3) {
                  prefix = "? = ";
               } else {
                  params = params + "?,";
               }
            }

            if(!StringUtils.isEmpty(params)) {
               // Drops the trailing comma left by the loop: "?,?," becomes "(?,?)".
               params = "(" + params.substring(0, params.length() - 1) + ")";
            } else {
               params = "()";
            }
         }

         executeCmd = prefix + "CALL " + procedureName + params;
      } else {
         executeCmd = procedureName;
      }

      executeCmd = "{" + executeCmd + "}";
      return executeCmd;
   }

   @Override
   protected SpInfo[] readProcedures(ResultReader resultReader, String paramCatalog, String paramSchema, String paramProcedure) throws Exception {
      ArrayList result = new ArrayList();
      if(resultReader != null) {
         try {
            while(resultReader.next()) {
               String source = this.readProcedureSource(resultReader);
               SpInfo info = this.createProcedureInfo(resultReader, source, paramSchema);
               if(info != null) {
                  // When paramSchema is empty, every non-null entry is kept regardless of
                  // paramProcedure. Otherwise the schema must match, and the procedure name must
                  // match when one is given.
                  if(StringUtils.isEmpty(paramSchema) || StringUtils.equals(info.getSchemaName(), paramSchema) && (StringUtils.isEmpty(paramProcedure) || StringUtils.equals(info.getProcedureName(), paramProcedure))) {
                     this.log(StringUtils.format("SpInfo Catalog:{0}, Schema:{1}, Name:{2}", new String[]{info.getCatalogName(), info.getSchemaName(), info.getProcedureName()}), 5);
                     result.add(info);
                  }
               }
            }
         } finally {
            // The reader is closed even if reading fails, and close errors are ignored.
            try {
               resultReader.close();
            } catch (Exception ignored) {
            }

         }
      }

      this.log("Success getProcedures. Count:" + result.size(), 5);
      SpInfo[] spInfos = new SpInfo[result.size()];
      spInfos = (SpInfo[])result.toArray(spInfos);
      return spInfos;
   }

   @Override
   public Object convertValue(Object value, int type, int size) throws Exception {
      // Booleans are written as 1 or 0, matching the NUMBER mapping in getTypeInfos. A non-Boolean
      // value for a BOOLEAN column falls through to the base conversion.
      if(type == Types.BOOLEAN) {
         if(value instanceof Boolean) {
            Boolean b = (Boolean)value;
            return Integer.valueOf(b.booleanValue()?1:0);
         }
      } else if(type == JdbcTypeNames.UUID) {
         // UUID values are stored as their string form, to fit the VARCHAR2(36) mapping; null
         // stays null.
         return value == null ? null : value.toString();
      }

      return super.convertValue(value, type, size);
   }

   private void dropTempTable(SqlTable tempTable) throws Exception {
      // PL/SQL block that truncates and then drops the table. Error -942 (ORA-00942, table or view
      // does not exist) is swallowed so a missing table is not an error; any other error is raised
      // again.
      String dropTable = StringUtils.format("BEGIN\n  EXECUTE IMMEDIATE \'TRUNCATE TABLE {0}\';  EXECUTE IMMEDIATE \'DROP TABLE {0}\';\n  EXCEPTION\n  WHEN OTHERS THEN\n  IF SQLCODE != -942 THEN\n    RAISE;\n  END IF;\nEND;", new String[]{this.qualifiedTableName(tempTable)});
      this.runQuery(new SQLQuery(new SqlParser(dropTable, null, StatementType.UNKNOWN), 1), new QueryParameterCollection(), 0);
   }

   private void truncateTempTable(SqlTable table) throws Exception {
      SqlTable truncateTable = this.resolveTable(table, this.tableNameMaxSize);
      String sql = this.qualifiedTableName(truncateTable);
      // Only tables registered by createTempTable are truncated, and membership is checked on the
      // unresolved name. Truncate errors are logged and not thrown.
      if(this.tempTableNames != null && this.tempTableNames.contains(table.getName())) {
         try {
            String truncateSql = "TRUNCATE TABLE " + sql;
            SQLQuery query = new SQLQuery(new SqlParser(truncateSql, null, StatementType.UNKNOWN), 1);
            this.runQuery(query, null, 0);
         } catch (Exception e) {
            this.log(1, "Truncating table is failed, ERROR: {0}", new String[]{StringUtils.exceptionMessage(e)});
         }

      }
   }

   /**
    * Wraps a SELECT with ROWNUM filters for limit and offset. For example, limit 10 with offset 20
    * gives ROW_NUMBER > 20 and <= 30. Offset 20 alone gives > 20, and limit 10 alone gives ROWNUM
    * <= 10.
    */
   private String buildPagedSql(SqlParser queryStmt, RebuildOptions rebuildOptions, Dialect dialect) throws Exception {
      SqlQueryStatement selStmt = queryStmt.getSelect();
      SqlBuilder builder = SqlBuilder.createBuilder(dialect);
      builder.setBuildOptions(rebuildOptions);
      if(selStmt != null) {
         int limit = selStmt.getLimit();
         int offset = selStmt.getOffset();
         // Used for a limit without an offset, filtering on ROWNUM directly in the outer query.
         String sqlFormat = "SELECT * FROM ( SELECT \"SQL\".* FROM ({0}) \"SQL\" ) WHERE ROWNUM {1}";
         // With an offset, the row number is numbered in the inner query and filtered outside it.
         String pagedFormat = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";
         if(limit > 0 && offset > 0) {
            sqlFormat = StringUtils.format(pagedFormat, new String[]{builder.build(queryStmt.getStatement()), "> " + offset + " and \"ROW_NUMBER\" <= " + (limit + offset)});
            return sqlFormat;
         }

         if(limit > 0 || offset > 0) {
            if(offset > 0) {
               sqlFormat = StringUtils.format(pagedFormat, new String[]{builder.build(queryStmt.getStatement()), "> " + offset});
               return sqlFormat;
            }

            if(limit > 0) {
               sqlFormat = StringUtils.format(sqlFormat, new String[]{builder.build(queryStmt.getStatement()), "<= " + limit});
            }

            return sqlFormat;
         }
      }

      // Non-SELECT statements, and SELECTs with neither limit nor offset, are built unchanged.
      return builder.build(queryStmt.getStatement());
   }

   /**
    * Builds an Oracle MERGE. For example, columns ID and NAME with key position 0 give ON
    * (A.ID=B.ID) WHEN MATCHED THEN UPDATE SET A.NAME=B.NAME WHEN NOT MATCHED THEN INSERT (ID,NAME)
    * VALUES (B.ID,B.NAME), with each name passed through quoteIdentifier.
    */
   private String buildMergeSql(String target, String tempTable, List<String> allColumnNames, int[] matchedColumns) throws Exception {
      StringBuilder change = new StringBuilder();
      StringBuilder update = new StringBuilder();
      StringBuilder column = new StringBuilder();
      StringBuilder values = new StringBuilder();

      for(int i = 0; i < allColumnNames.size(); ++i) {
         String colName = allColumnNames.get(i);
         if(column.length() > 0) {
            column.append(",");
         }

         column.append(this.quoteIdentifier(colName));
         boolean isMatched = false;

         // matchedColumns holds positions in allColumnNames; a column whose index appears there
         // becomes an ON condition instead of an update assignment.
         for(int j = 0; j < matchedColumns.length; ++j) {
            if(matchedColumns[j] == i) {
               isMatched = true;
               if(change.length() > 0) {
                  change.append(" AND ");
               }

               change.append("A.").append(this.quoteIdentifier(colName)).append("=B.").append(this.quoteIdentifier(colName));
               break;
            }
         }

         if(!isMatched) {
            if(update.length() > 0) {
               update.append(",");
            }

            update.append("A.").append(this.quoteIdentifier(colName)).append("=B.").append(this.quoteIdentifier(colName));
         }

         if(values.length() > 0) {
            values.append(",");
         }

         values.append("B.").append(this.quoteIdentifier(colName));
      }

      // When every column is a key, the WHEN MATCHED clause is left out, so matched rows stay as
      // they are and only new rows are inserted.
      return "MERGE /*+ APPEND */ INTO " + target + " A USING " + tempTable + " B ON (" + change.toString() + ")" + (update.length() > 0?" WHEN MATCHED THEN UPDATE SET " + update.toString():"") + " WHEN NOT MATCHED THEN INSERT (" + column.toString() + ") VALUES (" + values.toString() + ")";
   }

   /**
    * Fills a LogModeInfo from V$DATABASE. On any error it logs and returns whatever was filled so
    * far, which leaves the unset flags false.
    */
   private LogModeInfo queryLogInfo() {
      IDataStatement statement = null;
      IResultSet resultSet = null;
      LogModeInfo info = new LogModeInfo();

      try {
         info.version = this.getVersion();
         SQLQuery query = new SQLQuery(SqlParser.Parse("SELECT LOG_MODE, SUPPLEMENTAL_LOG_DATA_ALL, SUPPLEMENTAL_LOG_DATA_MIN FROM V$DATABASE"), 1);
         statement = this.createStatement(query);
         resultSet = this.executeQuery(statement, null, 0);
         // The supplemental logging columns are only read when the database is in ARCHIVELOG mode;
         // otherwise all three flags stay false.
         if(resultSet.next() && StringUtils.equals((String)resultSet.getValue(0, Types.VARCHAR), "ARCHIVELOG")) {
            info.archiveLogMode = true;
            if(StringUtils.equals((String)resultSet.getValue(1, Types.VARCHAR), "YES")) {
               info.supplementalLogAll = true;
            }

            if(StringUtils.equals((String)resultSet.getValue(2, Types.VARCHAR), "YES")) {
               info.supplementalLogMin = true;
            }
         }

         // On 12c and later, the first statement is closed and the variables nulled before the CDB
         // query, so the finally block does not close them twice.
         if(info.version.major >= VERSION_12C) {
            try {
               resultSet.close();
            } catch (Exception ignored) {
            }

            try {
               statement.close();
            } catch (Exception ignored) {
            }

            resultSet = null;
            statement = null;
            query = new SQLQuery(SqlParser.Parse("SELECT CDB FROM V$DATABASE"), 1);
            statement = this.createStatement(query);
            resultSet = this.executeQuery(statement, null, 0);
            if(resultSet.next()) {
               info.isCdb = StringUtils.equals((String)resultSet.getValue(0, Types.VARCHAR), "YES");
            }
         }
      } catch (Exception e) {
         this.log("Failed to check the database log mode : " + StringUtils.exceptionMessage(e), 2);
         return info;
      } finally {
         if(resultSet != null) {
            try {
               resultSet.close();
            } catch (Exception ignored) {
            }
         }

         if(statement != null) {
            try {
               statement.close();
            } catch (Exception ignored) {
            }
         }

      }

      return info;
   }

   private boolean hasAllColumnLogging(SqlTable table) {
      IDataStatement statement = null;
      IResultSet resultSet = null;

      try {
         String schema = table.getSchema();
         String tableName = table.getName();
         // When exactly one table matches, the stored schema and table names replace the given
         // ones, so the DBA_LOG_GROUPS lookup uses their exact case.
         TableInfo[] tables = this.getTables(table.getCatalog(), schema, tableName, new String[]{"table"});
         if(tables != null && tables.length == 1) {
            schema = tables[0].getSchemaName();
            tableName = tables[0].getTableName();
         }

         // Parameters @1 and @2 fill the two placeholders in order: owner, then table name.
         String sql = "SELECT LOG_GROUP_TYPE FROM DBA_LOG_GROUPS WHERE OWNER = ? AND TABLE_NAME = ?";
         QueryParameterCollection parameters = new QueryParameterCollection();
         parameters.add(new QueryParameter("@1", schema));
         parameters.add(new QueryParameter("@2", tableName));
         SQLQuery query = new SQLQuery(SqlParser.Parse(sql), 1);
         statement = this.createStatement(query);
         resultSet = this.executeQuery(statement, parameters, 0);

         // Scans the log groups until it finds an ALL COLUMN LOGGING row; if no rows are left, it
         // returns false. Errors are logged and also count as false.
         do {
            if(!resultSet.next()) {
               return false;
            }
         } while(!StringUtils.equals((String)resultSet.getValue(0), "ALL COLUMN LOGGING"));

         return true;
      } catch (Exception e) {
         this.log(StringUtils.exceptionMessage(e), 2);
         return false;
      } finally {
         if(resultSet != null) {
            try {
               resultSet.close();
            } catch (Exception ignored) {
            }
         }

         if(statement != null) {
            try {
               statement.close();
            } catch (Exception ignored) {
            }
         }

      }
   }

   private boolean isFlashbackEnabled(String tableName) {
      IResultSet resultSet = null;
      IDataStatement statement = null;
      String tab = "";

      try {
         QueryParameterCollection parameters = new QueryParameterCollection();
         // Table name and the literal ENABLED are bound as VARCHAR parameters, which the built
         // SELECT refers to as @p1 and @p2.
         parameters.add(new QueryParameter("@p1", Types.VARCHAR, tableName));
         parameters.add(new QueryParameter("@p2", Types.VARCHAR, "ENABLED"));
         SqlCriteria criteria1 = new SqlCriteria(new SqlGeneralColumn("TABLE_NAME"), ComparisonType.EQUAL, new SqlValueExpression("@p1"));
         SqlCriteria criteria2 = new SqlCriteria(new SqlGeneralColumn("STATUS"), ComparisonType.EQUAL, new SqlValueExpression("@p2"));
         SqlCondition condition = new SqlCondition(criteria1, SqlLogicalOperator.And, criteria2);
         SqlCollection columns = new SqlCollection();
         columns.add(new SqlGeneralColumn("TABLE_NAME", "TABLE_NAME", (String)null));
         // Builds SELECT TABLE_NAME FROM DBA_FLASHBACK_ARCHIVE_TABLES WHERE TABLE_NAME = @p1 AND
         // STATUS = @p2 through the SQL builder instead of a literal string.
         SqlSelectStatement selStmt = new SqlSelectStatement((Dialect)null);
         selStmt.setTable(new SqlTable("", "", "DBA_FLASHBACK_ARCHIVE_TABLES"));
         selStmt.setColumns(columns);
         selStmt.addCondition(condition);
         SqlBuilder builder = SqlBuilder.createBuilder();
         builder.setStatement(selStmt);
         SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build()), 1);
         statement = this.createStatement(query);
         resultSet = this.executeQuery(statement, parameters, 0);
         if(resultSet.next()) {
            tab = (String)resultSet.getValue(0, Types.VARCHAR);
         }
      } catch (Exception e) {
         this.log(StringUtils.exceptionMessage(e), 2);
      } finally {
         if(resultSet != null) {
            try {
               resultSet.close();
            } catch (Exception ignored) {
            }
         }

         if(statement != null) {
            try {
               statement.close();
            } catch (Exception ignored) {
            }
         }

      }

      // True only when the returned name equals the requested one exactly; with no row or an
      // error, tab stays "" and the result is false for any non-empty name.
      return StringUtils.equals(tab, tableName);
   }

   public static boolean isOciDriver(String driverName) {
      // Case-insensitive prefix match on the OCI driver class name; null or empty input returns
      // false.
      return !StringUtils.isEmpty(driverName) && StringUtils.startsWithIgnoreCase(driverName, "cdata.jdbc.oracleoci.OracleOciDriver");
   }
}
