package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;

/**
 * Resolves column metadata for result set columns from a set of known column metadata.
 */
class MetadataSchemaResolver extends ColumnResolver {

  /**
   * The string representing there is no table reference for a column.
   */
  private static final String NO_TABLE_REF = "__no_table_ref_#cdata";

  /**
   * The collection of ColumnInfo objects that are being resolved.
   */
  private ColumnInfo[] columnInfos;

  /**
   * The hashtable of table metadata objects keyed by table alias / table name reference.
   */
  private Hashtable<String, TableMetadata2> tablesByAlias;

  /**
   * Should the resolver match general columns by their alias.
   */
  private boolean matchGeneralColumnsByAlias;

  /**
   * Create a new instance of MetadataSchemaResolver using column metadata provided.
   * 
   * @param columnInfos
   *          the columns to use for resolving columns
   */
  public MetadataSchemaResolver(ColumnInfo[] columnInfos) {
    // The lookup table is built on first use from this array, not here.
    this.columnInfos = columnInfos;
    matchGeneralColumnsByAlias = false;
  }

  /**
   * If true, the resolver will also match general columns by their alias.
   * 
   * @param value
   *          the boolean value desired.
   */
  public void setMatchGeneralColumnsByAlias(boolean value) {
    // When true, general columns are matched by alias too, not only by name.
    matchGeneralColumnsByAlias = value;
  }

  /**
   * Determines the columninfo properties for the requested column.
   * 
   * @param resolverTable
   *          the template that can be used to specify an alias for the base table.
   * @param columnToResolve
   *          the column entry that will be resolved
   * @return the column information requested.
   * @exception Exception
   *              if an error occurs reading the column information.
   */
  @Override
  public ColumnInfo resolveColumn(SqlTable resolverTable, SqlColumn columnToResolve) throws Exception {
    // update the table hashtables if required
    if (tablesByAlias == null) {
      // Built once and reused, so columns are indexed as they stood on the first resolve.
      tablesByAlias = indexByTableAlias(this.columnInfos);
    }

    // locate the table object for the alias name
    TableMetadata2 resultTable = null;

    // allow for table templates
    String tableIndex = null;
    SqlTable columnTable = columnToResolve.getTable();
    // A column with no table, or whose table has neither an alias nor a name, is treated as
    // belonging to resolverTable.
    if (columnTable == null || (StringUtils2.isNullOrEmpty(columnTable.getAlias()) && StringUtils2.isNullOrEmpty(columnTable.getName())))
      columnTable = resolverTable;

    if (columnTable != null) {
      tableIndex = columnTable.getAlias();
      // The table alias is preferred; the table name is used only when the alias is empty.
      if (StringUtils2.isNullOrEmpty(tableIndex))
        tableIndex = columnTable.getName();
    }

    // Columns with no table reference share the NO_TABLE_REF key, which is also where
    // indexByTableAlias puts columns without an alias.
    if (StringUtils2.isNullOrEmpty(tableIndex))
      tableIndex = NO_TABLE_REF;

    // Lowercased to match the keys in indexByTableAlias, so table lookup ignores case.
    tableIndex = tableIndex.toLowerCase();

    if (tablesByAlias.containsKey(tableIndex)) {
      resultTable = tablesByAlias.get(tableIndex);
    }

    int columnIndex = -1;

    if (resultTable != null) {
      // locate the target column
      boolean useAlias = matchGeneralColumnsByAlias;
      if (!useAlias) {
        useAlias = !(columnToResolve instanceof SqlGeneralColumn);
      }
      String thisColumnAlias = columnToResolve.getAlias();

      // if we are using aliases so we use reference from elsewhere in the statement
      if (useAlias && !StringUtils2.isNullOrEmpty(thisColumnAlias)) {
        // With an alias, only the alias is searched and the column name is ignored.
        columnIndex = resultTable.findColumn(null, thisColumnAlias);
      } else {
        columnIndex = resultTable.findColumn(columnToResolve.getColumnName(), null);
      }

      // findColumn returns -1 when nothing matches.
      if (columnIndex > -1)
        return resultTable.getColumn(columnIndex);
      
    }

    // Null when the table key is unknown or the column is not found in it.
    return null;
  }

  /**
   * Loads the column information from the connection.
   * 
   * @param connection
   *          the connection that contains the information to be sent.
   * @param tableName
   *          the name of the table to use when none of the requested columns names a table.
   * @param requestedColumns
   *          the list of column entries to lookup for their metadata values.
   * @return an array of column metadata information in the order of the requestedColumns argument.
   */
  public static ColumnInfo[] fetchColumnInfos(IDataConnection connection, String tableName, List<ColumnEntry> requestedColumns) throws Exception {
    String localTableName = null;
    // The first entry with a non-null TableName wins, and the loop stops there.
    for (int i = 0; i < requestedColumns.size() && localTableName == null; ++i) {
      ColumnEntry sce = requestedColumns.get(i);
      localTableName = sce.getValue("TableName");
    }
    // An empty or missing TableName from the entries falls back to the tableName argument.
    if (StringUtils2.isNullOrEmpty(localTableName))
      localTableName = tableName;

    MetadataLoader md = new MetadataLoader(connection, null);
    ColumnInfo[] tempChildInfos = md.getColumnInfos(localTableName, requestedColumns, false);
    ColumnInfo[] newChildInfos = new ColumnInfo[tempChildInfos.length];
    // Entry i of the loaded metadata is paired with requestedColumns entry i, so the loader must
    // return them in request order and no more of them.
    for (int i = 0; i < tempChildInfos.length; ++i) {
      ColumnInfo ci = tempChildInfos[i];

      String baseColumnName = requestedColumns.get(i).getValue("BaseColumnName");
      // An explicit BaseColumnName overrides the loaded name; only null falls back, an empty
      // string is kept.
      if (baseColumnName == null)
        baseColumnName = ci.getColumnName();

      // The ordinal is the position i, and the loaded table name is passed both as table name and
      // as alias.
      newChildInfos[i] = MetaInfo.createFrom(i, ci.getTableName(), ci.getTableName(), baseColumnName, ci.getColumnName(), ci);
    }

    return newChildInfos;
  }

  /**
   * Builds a SQL statement based on the column metadata provided.
   * 
   * @param columnMetadata
   *          the column metadata that should be used to generate the select statement.
   * @param keyFieldsOnly
   *          true if only the key fields should be returned in the select statement.
   * @param sourceStatement
   *          the root query on which to base alias properties.
   * @return a new SELECT statement that has constructed based on column metadata information.
   * @exception Exception
   *              if an error occurs while building the select statement.
   */
  public static SqlQueryStatement buildSelectStatement(ColumnInfo[] columnMetadata, SqlTable resolverTable, boolean keyFieldsOnly, SqlStatement sourceStatement) throws Exception {
    // Null or empty metadata throws "Unable to get schema." instead of building an empty query.
    if (columnMetadata != null && columnMetadata.length > 0) {
      SqlCollection cols = new SqlCollection<>();

      for (int i = 0; i < columnMetadata.length; ++i) {
        ColumnInfo ci = columnMetadata[i];

        // ignore columns that the child doesn't support
        if (keyFieldsOnly && (!keyFieldsOnly || !ci.getIsKey()))
          continue;
        
        SqlTable originalTable = null;
        SqlTable columnTable = null;
        SqlColumn originalColumn = null;
        String sourceColAlias = ci.getColumnAlias();

        // attempt to resolve the alias properties
        if (sourceStatement != null) {
          // attempt to resolve the alias from source
          if (!StringUtils2.isNullOrEmpty(ci.getTableName())) {
            // The column is qualified only by the alias of the table resolved in the source
            // statement; if nothing resolves, it stays unqualified.
            originalTable = sourceStatement.getResolvedTable(ci.getTableName());
            if (originalTable != null)
              columnTable = new SqlTable(originalTable.getAlias());
          }

          if (!StringUtils2.isNullOrEmpty(sourceColAlias)){
            originalColumn = sourceStatement.getResolvedColumn(ci.getTableName(), sourceColAlias);
          }
        }

        SqlGeneralColumn sgc;

        // When the source resolves the alias, the underlying column name is selected under that
        // alias; otherwise the metadata name is used with no alias.
        if (originalColumn != null) {
          String columnName = originalColumn.getColumnName();
          sgc = new SqlGeneralColumn(columnTable, columnName, sourceColAlias);
        } else {
          String columnName = ci.getColumnName();
          sgc = new SqlGeneralColumn(columnTable, columnName);
        }

        cols.add(sgc);
      }

      // resolverTable must be non-null; its alias becomes the FROM table. If every column was
      // skipped, the select list is empty.
      String tableName = resolverTable.getAlias();

      return new SqlSelectStatement(cols, null, null, null, null, false, new SqlTable(tableName), null, false, null, null, false, null);
    } else {
      throw ErrorMessages.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
    }
  }

  /**
   * Creates a new SqlParser instance.
   * 
   * @param columnMetadata
   *          the column metadata that should be used to generate the select statement.
   * @param tableName
   *          the name of the table to be written into the compiled query.
   * @param keyFieldsOnly
   *          true if only the key fields should be returned in the select statement.
   * @exception Exception
   *              if an error occurs while building the select statement.
   */
  public static SqlParser buildParser(TableMetadata2 columnMetadata, String tableName, boolean keyFieldsOnly) throws Exception {
    // With no statement, aliases are not resolved and the columns carry no table qualifier.
    return buildParserWithStatement(columnMetadata, tableName, keyFieldsOnly, null);
  }

  /**
   * Creates a new SqlParser instance.
   * 
   * @param columnMetadata
   *          the column metadata that should be used to generate the select statement.
   * @param tableName
   *          the name of the table to be written into the compiled query.
   * @param keyFieldsOnly
   *          true if only the key fields should be returned in the select statement.
   * @param statement
   *          the statement for which the result table should be parsed
   * @exception Exception
   *              if an error occurs while building the select statement.
   */
  public static SqlParser buildParserWithStatement(TableMetadata2 columnMetadata, String tableName, boolean keyFieldsOnly, SqlStatement statement) throws Exception {
    // An empty table throws "Unable to get schema."; a null table throws NullPointerException.
    if (!columnMetadata.isEmpty()) {
      SqlCollection cols = new SqlCollection<>();

      SqlSelectStatement resultStatement = null;

      for (int i = 0; i < columnMetadata.getColumnCount(); ++i) {
        // ignore columns that the child doesn't support
        if (keyFieldsOnly && (!keyFieldsOnly || !columnMetadata.isKey(i)))
          continue;
        
        SqlTable resolvedTable = null;
        SqlColumn originalColumn = null;
        String thisAlias = columnMetadata.getColumnAlias(i);
        // Qualification needs both a table name and a statement that resolves it; only the
        // resolved alias is kept.
        if (!StringUtils2.isNullOrEmpty(columnMetadata.getTableName(i)) && statement != null){
          resolvedTable = statement.getResolvedTable(columnMetadata.getTableName(i));
          if (resolvedTable != null)
          {
            resolvedTable = new cdata.sql.SqlTable(resolvedTable.getAlias());
          }
        }

        // resolve column aliases
        if (!StringUtils2.isNullOrEmpty(thisAlias) && statement != null){
          originalColumn = statement.getResolvedColumn(columnMetadata.getTableName(i), thisAlias);
        }

        SqlGeneralColumn sge = null;

        // A resolved alias selects the underlying column under that alias; otherwise the plain
        // metadata name is used.
        if (originalColumn != null) {
          String columnName = originalColumn.getColumnName();
          sge = new SqlGeneralColumn(resolvedTable, columnName, thisAlias);
        } else {
          sge = new SqlGeneralColumn(resolvedTable, columnMetadata.getColumnName(i));
        }

        cols.add(sge);
      }

      // tableName is written as the FROM table as given, even when the columns are qualified by
      // other aliases.
      resultStatement = new SqlSelectStatement(cols, null, null, null, null, false, new SqlTable(tableName), null, false, null, null, false, null);
      return new SqlParser(resultStatement);

    } else {
      throw ErrorMessages.create("MetadataSchemaMgr", "Unable to get schema.", new Object[0]);
    }
  }

  /**
   * Indexes the columns by table alias so that column references and aliases can easily be located.
   * 
   * @param theColumns
   *          the array of columns to be processed.
   * @return a collection of table metadata by table alias
   */
  private static Hashtable<String, TableMetadata2> indexByTableAlias(ColumnInfo[] theColumns) {
    Hashtable<String, TableMetadata2> newHash = new Hashtable<String, TableMetadata2>();

    // be sure we have input
    if (theColumns == null)
      return newHash;

    String tableName = null;
    TableMetadata2 existingMetadata = null;

    for (int i = 0; i < theColumns.length; ++i) {
      ColumnInfo ci = theColumns[i];

      // Keys are lowercased table aliases; an empty alias groups the column under NO_TABLE_REF.
      tableName = ci.getTableAlias();

      if (StringUtils2.isNullOrEmpty(tableName))
        tableName = NO_TABLE_REF;

      tableName = tableName.toLowerCase();

      // Columns sharing an alias are added to one TableMetadata2 in input order, which sets their
      // positions for findColumn.
      if (newHash.containsKey(tableName)) {
        existingMetadata = newHash.get(tableName);
      } else {
        existingMetadata = new TableMetadata2();
        newHash.put(tableName, existingMetadata);

        // InternalTableName is read only from the first column of each alias, and it maps to the
        // same TableMetadata2, so either key finds the same columns.
        tableName = ci.getExtraInfo("InternalTableName");
        if (!StringUtils2.isNullOrEmpty(tableName))
          newHash.put(tableName.toLowerCase(), existingMetadata);
      }

      existingMetadata.addColumn(ci);
    }

    return newHash;
  }
}
