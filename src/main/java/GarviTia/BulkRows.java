/*
 * Creates, reads, writes, clears and drops "bulk rows" tables for a connection, plus a
 * LastResultInfo results table. Every public table operation first calls resolveTarget, which
 * strips a "#TEMP" or "#CACHE" suffix from the table name and picks the data access to use. When
 * that data access is a BulkDataAccess or BulkTableSource, rows are handled directly on in-memory
 * BulkTable objects. Otherwise the class builds SQL text with bracket-quoted names and runs it
 * through IDataAccess. Where a statement is created and executed, the finally block closes the
 * result set before the statement.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the connection every operation goes through, and a lazily built list of result-info
 * columns.
 */
public class BulkRows {

  public static final String RESULT_INFO_TABLE_NAME = "LastResultInfo";
  public static final String AFFECTED_ROWS_COLUMN = "AffectedRows";
  /**
   * Holds the same text as AFFECTED_ROWS_COLUMN; it is a separate constant so that it can be used
   * as a key rather than a column name.
   */
  public static final String AFFECTED_ROWS_KEY = "AffectedRows";
  public static final String SUCCESS_COLUMN = "Success";
  public static final String ERROR_STATUS_CODE_COLUMN = "ErrorStatusCode";
  public static final String ERROR_MESSAGE_COLUMN = "ErrorMessage";
  public static final String ERROR_DESCRIPTION_COLUMN = "ErrorDescription";
  /**
   * Shared table reference used by createResultsTable() and getResultSet(); it has no suffix, so
   * resolveTarget keeps its name unchanged.
   */
  public static SqlTable RESULT_INFO_TABLE = new SqlTable(RESULT_INFO_TABLE_NAME);

  /**
   * Stays null until getResultInfoColumns first runs, and is then reused as is, so later changes
   * to the connection's info source or options are not picked up.
   */
  public List<ColumnInfo> columns;
  private ConnectionContext2 connection;

  public BulkRows(ConnectionContext2 connection) {
    this.connection = connection;
  }

  /**
   * The list starts with five fixed columns: Success (boolean), ErrorStatusCode (varchar 10),
   * ErrorMessage and ErrorDescription (varchar 2000) and AffectedRows (integer). Extra columns
   * from the connection are then appended after them.
   */
  public List<ColumnInfo> getResultInfoColumns() {
    if (columns == null) {
      columns = new ArrayList<ColumnInfo>();
      columns.add(new ColumnInfo(0, null, null, RESULT_INFO_TABLE_NAME, SUCCESS_COLUMN, Types.BOOLEAN, 1, 1, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnInfo(1, null, null, RESULT_INFO_TABLE_NAME, ERROR_STATUS_CODE_COLUMN, Types.VARCHAR, 10, 10, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnInfo(2, null, null, RESULT_INFO_TABLE_NAME, ERROR_MESSAGE_COLUMN, Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnInfo(3, null, null, RESULT_INFO_TABLE_NAME, ERROR_DESCRIPTION_COLUMN, Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
      columns.add(new ColumnInfo(4, null, null, RESULT_INFO_TABLE_NAME, AFFECTED_ROWS_COLUMN, Types.INTEGER, 10, 11, 0, false, false, false, true, false, false, false, null, null, null));

      BulkInfoSource infoSource = connection.getBulkInfoSource();
      // A bulk info source takes precedence. If one exists but returns null columns, no extras are
      // added and the ExternalBulkInfoColumns option is not consulted.
      if (infoSource != null) {
        ColumnInfo[] sourceColumns = infoSource.getColumns();
        if (sourceColumns != null) {
          for (int column = 0; column < sourceColumns.length; column++) {
            columns.add(sourceColumns[column]);
          }
        }
      }
      else {
        Object option = connection.getOption(DbOptions.ExternalBulkInfoColumns);
        // The option may hold ready-made ColumnInfo objects, which are appended as given, or plain
        // names, each of which becomes a VARCHAR column of size 255; an option of any other type
        // adds nothing.
        if (option instanceof ColumnInfo[]) {
          ColumnInfo[] sourceColumns = (ColumnInfo[]) option;
          for (int column = 0; column < sourceColumns.length; column++) {
            columns.add(sourceColumns[column]);
          }
        }
        else if (option instanceof String[]) {
          String[] sourceColumns = (String[]) option;
          for (int column = 0; column < sourceColumns.length; column++) {
            columns.add(new ColumnInfo(sourceColumns[column], Types.VARCHAR, 255));
          }
        }
      }

    }
    return columns;
  }

  public IDataAccess getDataAccess(String tableName) throws Exception {
    return getDataAccess(new SqlTable(tableName));
  }

  /**
   * Returns the data access chosen by the table name's suffix; "Orders#CACHE" yields the
   * connection's cache data access and a plain "Orders" yields the context's data access.
   */
  public IDataAccess getDataAccess(SqlTable tableName) throws Exception {
    TableTarget target = resolveTarget(tableName);
    if (target != null) {
      return target.dataAccess;
    }
    return null;
  }

  /**
   * Builds "SELECT * FROM" plus the bracket-qualified, suffix-stripped name, but does not execute
   * it; the caller owns the returned statement and must close it.
   */
  public IDataStatement createSelectStatement(SqlTable tableName) throws Exception {
    connection.log("Query data from BulkRows table:" + tableName.getFullName(), 3);
    TableTarget target = resolveTarget(tableName);
    StringBuilder statement = new StringBuilder();
    statement.append("SELECT * FROM ").append(qualifiedName(target));
    SQLQuery query = new SQLQuery(SqlParser.Parse(statement.toString()), 1);
    return target.dataAccess.createStatement(query);
  }

  public MimeEntry[] getRows(String tableName) throws Exception {
    return getRows(new SqlTable(tableName));
  }

  /**
   * Requires the resolved data access to be a BulkDataAccess; any other kind fails the cast with a
   * ClassCastException.
   */
  public MimeEntry[] getRows(SqlTable tableName) throws Exception {
    TableTarget target = resolveTarget(tableName);
    connection.log("Query data from BulkRows table:" + tableName.getFullName(), 3);
    return ((BulkDataAccess) target.dataAccess).getRows(target.table);
  }

  public StreamReader openReader(SqlTable tableName) throws Exception {
    TableTarget target = resolveTarget(tableName);
    // The in-memory path streams the BulkTable directly, with no SQL involved.
    if (target.dataAccess instanceof BulkDataAccess) {
      connection.log("Query data from BulkRows table:" + tableName.getFullName(), 3);
      BulkDataAccess bulkDataAccess = ((BulkDataAccess) target.dataAccess);
      return new BulkStreamReader(bulkDataAccess.getTable(target.table, false));
    }
    else {
      // The other path runs a SELECT and hands both the statement and its result set to the
      // StatementReader, which then owns closing them.
      IDataStatement statement = createSelectStatement(tableName);
      IResultSet resultSet = getDataAccess(tableName).executeQuery(statement, null, 0);
      return new StatementReader(statement, resultSet);
    }
  }

  /**
   * Replaces the whole row set of an in-memory table with the given vector. It is supported only
   * for a BulkTableSource, and a missing table raises "does not exist".
   */
  public void replaceRows(SqlTable tableName, Vector value) throws Exception {
    TableTarget target = resolveTarget(tableName);
    if (target.dataAccess instanceof BulkTableSource) {
      BulkTableSource tableSource = ((BulkTableSource) target.dataAccess);
      BulkTable table = tableSource.getTable(target.table);
      if (table == null) {
        throw new SqlException("", ExceptionFactory.create("The table [{0}] does not exist.", new Object[] {tableName.getName()}));
      }
      table.setRows(value);
    }
    else {
      throw new SqlException("", ExceptionFactory.create("Feature is not supported."));
    }
  }

  public void insertRows(String tableName, MimeEntry value) throws Exception {
    insertRows(new SqlTable(tableName), value);
  }

  public void insertRows(SqlTable tableName, MimeEntry value) throws Exception {
    connection.log("Insert data to BulkRows table:" + tableName.getFullName(), 3);
    TableTarget target = resolveTarget(tableName);
    if (target.dataAccess instanceof BulkDataAccess) {
      this.writeRows(target, value);
    }
    else {
      ColumnInfo[] columns = null;
      try {
        columns = target.dataAccess.getColumns(target.table.getCatalog(), target.table.getSchema(), target.table.getName(), null);
      }
      catch (Exception e) {
        // A failed column lookup is wrapped in a SqlException that keeps the described message and
        // the original cause.
        throw new SqlException("", DecodeException.describe(e), e);
      }

      if (columns == null || columns.length <= 0) {
        throw ExceptionFactory.create("", "Unable to retrieve columns for table [{0}].", new Object[] {target.table.getFullName()});
      }
      StringBuilder colsStmt = new StringBuilder();
      StringBuilder valsStmt = new StringBuilder();
      QueryParameterCollection parameters = new QueryParameterCollection();
      for (ColumnInfo column : columns) {
        if (colsStmt.length() > 0) {
          colsStmt.append(", ");
          valsStmt.append(", ");
        }
        String columnName = column.getColumnName();
        colsStmt.append("[" + columnName + "]");
        // The parameter name is the collection's current size, so the names run 0, 1, 2, … and
        // always match the "@n" placeholder appended on the next line.
        String parameterName = parameters.size() + "";
        valsStmt.append("@" + parameterName);
        int columnType = column.getDataType();
        parameters.add(new QueryParameter(parameterName, column.getDataType(), convertValue(value.getValue(columnName), columnType, 0)));
      }

      SqlParser parser = SqlParser.Parse("INSERT INTO " + qualifiedName(target) + " (" + colsStmt.toString() + ") VALUES (" + valsStmt.toString() + ")");
      IDataStatement statement = null;
      IResultSet resultSet = null;
      try {
        // The parameters are bound to the parsed SQL before the statement is created, and they are
        // passed again when the statement executes.
        SqlUtils2.bindParameters(parser, parameters, this.connection.getParseOptions());
        statement = target.dataAccess.createStatement(new SQLQuery(parser, 1));
        resultSet = target.dataAccess.executeQuery(statement, parameters, -100);
      }
      catch (Exception e) {
        // A failure is logged and then rethrown; the finally block still closes whatever was
        // opened.
        connection.log(DecodeException.describe(e), 3);
        throw e;
      }
      finally {
        if (resultSet != null) {
          resultSet.close();
        }
        if (statement != null) {
          statement.close();
        }
      }

    }
  }

  public void updateRows(String tableName, MimeEntry value, String keyColumn, String key) throws Exception {
    updateRows(new SqlTable(tableName), value, keyColumn, key);
  }

  public void updateRows(SqlTable tableName, MimeEntry value, String keyColumn, String key) throws Exception {
    connection.log("Update data to BulkRows table:" + tableName.getFullName(), 3);
    TableTarget target = resolveTarget(tableName);
    ColumnInfo[] columns = null;
    try {
      columns = target.dataAccess.getColumns(target.table.getCatalog(), target.table.getSchema(), target.table.getName(), null);
    }
    catch (Exception e) {
      throw e;
    }

    if (columns == null || columns.length <= 0) {
      throw ExceptionFactory.create("BulkRows", "Unable to retrieve columns for table [{0}].", new Object[] {target.table.getFullName()});
    }

    StringBuilder colsStmt = new StringBuilder();
    QueryParameterCollection parameters = new QueryParameterCollection();

    for (ColumnInfo column : columns) {
      // The loops are nested, so an entry holding two names that differ only in case and both
      // match one column adds two assignments for that column.
      for (String name : value.getNames()) {
        if (StringUtils2.equalsIgnoreCase(column.getColumnName(), name)) {
          if (colsStmt.length() > 0) {
            colsStmt.append(", ");
          }
          colsStmt.append("[" + name + "]");
          String parameterName = parameters.size() + "";
          colsStmt.append("= @" + parameterName);
          parameters.add(new QueryParameter(parameterName, column.getDataType(), convertValue(value.getValue(name), column.getDataType(), 0)));
        }
      }
    }

    // The key is passed as a parameter of the statement
    String keyParameterName = parameters.size() + "";
    // The key is always bound as VARCHAR, whatever the key column's real type is.
    parameters.add(new QueryParameter(keyParameterName, Types.VARCHAR, key));
    // The key column is quoted through the builder's identifier quoting, while the table and SET
    // column names use square brackets.
    SqlParser parser = SqlParser.Parse("UPDATE " + qualifiedName(target) + " SET " + colsStmt.toString() + " WHERE " + quote(target, keyColumn) + " = @" + keyParameterName);
    IDataStatement statement = null;
    IResultSet resultSet = null;
    try {
      SqlUtils2.bindParameters(parser, parameters, this.connection.getParseOptions());
      statement = target.dataAccess.createStatement(new SQLQuery(parser, 1));
      resultSet = target.dataAccess.executeQuery(statement, parameters, 0);
      resultSet.close();
    }
    catch (Exception e) {
      connection.log(DecodeException.describe(e), 3);
      throw e;
    }
    finally {
      if (resultSet != null) {
        resultSet.close();
      }
      if (statement != null) {
        statement.close();
      }
    }
  }

  public void clearRows(String tableName) throws Exception {
    clearRows(new SqlTable(tableName));
  }

  public void clearRows(SqlTable tableName) throws Exception {
    connection.log("Clear data from BulkRows table:" + tableName.getFullName(), 3);
    TableTarget target = resolveTarget(tableName);
    // On the in-memory path a missing table is silently ignored; otherwise all rows are removed
    // with DELETE FROM.
    if (target.dataAccess instanceof BulkDataAccess) {
      BulkTable table = ((BulkDataAccess) target.dataAccess).getTable(target.table);
      if (table != null) {
        table.clear();
      }
    }
    else {
      StringBuilder command = new StringBuilder();
      command.append("DELETE FROM ").append(qualifiedName(target));
      IDataStatement statement = null;
      IResultSet resultSet = null;
      try {
        statement = target.dataAccess.createStatement(new SQLQuery(SqlParser.Parse(command.toString()), 1));
        resultSet = target.dataAccess.executeQuery(statement, null, 0);
      }
      catch (Exception e) {
        // Failures to clear the table are only logged
        connection.log(DecodeException.describe(e), 3);
      }
      finally {
        if (resultSet != null) {
          resultSet.close();
        }
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  public void createTable(String tableName, ColumnInfo[] columns) throws Exception {
    createTable(new SqlTable(tableName), columns);
  }

  /**
   * Does nothing if the table already exists, even if its columns differ from the ones given.
   * Otherwise each ColumnInfo becomes a definition with an SQL type name, a size and a scale, and
   * the CREATE TABLE text produced by SqlBuilder is parsed and executed.
   */
  public void createTable(SqlTable tableName, ColumnInfo[] columns) throws Exception {
    connection.log("Create BulkRows table:" + tableName.getFullName(), 3);
    TableTarget target = resolveTarget(tableName);
    if (!TableChecks.tableExists(target.dataAccess, target.table)) {
      SqlCreateTableStatement command = new SqlCreateTableStatement(null);
      command.setTable(target.table);
      SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection<SqlColumnDefinition>();
      for (ColumnInfo column : columns) {
        SqlColumnDefinition definition = new SqlColumnDefinition();
        definition.ColumnName = column.getColumnName();
        definition.DataType = SqlUtilities.getSqlType(column.getDataType());
        definition.ColumnSize = column.getColumnSize() + "";
        definition.Scale = column.getScale() + "";
        columnDefinitions.add(definition);
      }
      command.setColumnDefinition(columnDefinitions);
      SqlParser parser = SqlParser.Parse(SqlBuilder.createBuilder().build(command));
      IDataStatement statement = null;
      IResultSet resultSet = null;
      try {
        statement = target.dataAccess.createStatement(new SQLQuery(parser, 1));
        resultSet = target.dataAccess.executeQuery(statement, null, 0);
      }
      catch (Exception e) {
        connection.log(DecodeException.describe(e), 3);
        throw e;
      }
      finally {
        if (resultSet != null) {
          resultSet.close();
        }
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Uses the cached result-info columns, so the created table includes any extra columns from the
   * connection.
   */
  public void createResultsTable() throws Exception {
    connection.log("Create BulkRows Results table.", 3);
    List<ColumnInfo> resultColumns = getResultInfoColumns();
    createTable(RESULT_INFO_TABLE, resultColumns.toArray(new ColumnInfo[resultColumns.size()]));
  }

  /**
   * Builds a fresh copy of the same five fixed columns on every call, followed by the given
   * extras; null extras give exactly five columns.
   */
  public ColumnInfo[] withResultInfoColumns(ColumnInfo[] extraColumns) throws Exception {
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    columns.add(new ColumnInfo(0, null, null, RESULT_INFO_TABLE_NAME, SUCCESS_COLUMN, Types.BOOLEAN, 1, 1, 0, false, false, false, true, false, false, false, null, null, null));
    columns.add(new ColumnInfo(1, null, null, RESULT_INFO_TABLE_NAME, ERROR_STATUS_CODE_COLUMN, Types.VARCHAR, 10, 10, 0, false, false, false, true, false, false, false, null, null, null));
    columns.add(new ColumnInfo(2, null, null, RESULT_INFO_TABLE_NAME, ERROR_MESSAGE_COLUMN, Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
    columns.add(new ColumnInfo(3, null, null, RESULT_INFO_TABLE_NAME, ERROR_DESCRIPTION_COLUMN, Types.VARCHAR, 2000, 2000, 0, false, false, false, true, false, false, false, null, null, null));
    columns.add(new ColumnInfo(4, null, null, RESULT_INFO_TABLE_NAME, AFFECTED_ROWS_COLUMN, Types.INTEGER, 10, 11, 0, false, false, false, true, false, false, false, null, null, null));
    if (extraColumns != null) {
      for (ColumnInfo column : extraColumns) {
        columns.add(column);
      }
    }
    return columns.toArray(new ColumnInfo[columns.size()]);
  }

  /**
   * Passes the plain table name, so the String overload wraps it in a new SqlTable before
   * resolving.
   */
  public void createResultsTable(ColumnInfo[] columns) throws Exception {
    createTable(RESULT_INFO_TABLE_NAME, withResultInfoColumns(columns));
  }

  public boolean tableExists(String tableName) throws Exception {
    return tableExists(new SqlTable(tableName));
  }

  /**
   * Judges existence by column metadata alone: any exception, a null result or an empty result all
   * give false.
   */
  public boolean tableExists(SqlTable tableName) throws Exception {
    TableTarget target = resolveTarget(tableName);
    ColumnInfo[] columns = null;
    try {
      columns = target.dataAccess.getColumns(target.table.getCatalog(), target.table.getSchema(), target.table.getName(), null);
    }
    catch (Exception e) {
      return false;
    }

    if (columns == null || columns.length <= 0) {
      return false;
    }
    return true;
  }

  public void dropTable(String tableName) throws Exception {
    this.dropTable(new SqlTable(tableName));
  }

  public void dropTable(SqlTable tableName) throws Exception {
    connection.log("Drop BulkRows table:" + tableName.getFullName(), 3);
    TableTarget target = resolveTarget(tableName);
    if (target.dataAccess instanceof BulkDataAccess) {
      BulkDataAccess bulkDataAccess = ((BulkDataAccess) target.dataAccess);
      BulkTable table = bulkDataAccess.getTable(target.table);
      if (table != null) {
        bulkDataAccess.dropTable(table);
      }
    }
    else {
      StringBuilder command = new StringBuilder();
      command.append("DROP TABLE ").append(qualifiedName(target));
      IResultSet resultSet = null;
      IDataStatement statement = null;
      try {
        statement = target.dataAccess.createStatement(new SQLQuery(SqlParser.Parse(command.toString()), 1));
        resultSet = target.dataAccess.executeQuery(statement, null, 0);
      }
      catch (Exception e) {
        connection.log(DecodeException.describe(e), 3);
        throw e;
      }
      finally {
        if (resultSet != null) {
          resultSet.close();
        }
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Resolves the target only to choose the data access; the catalog, schema and table are then
   * passed exactly as given, suffix included.
   */
  public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
    TableTarget target = resolveTarget(new SqlTable(catalog, schema, table));
    return target.dataAccess.getColumns(catalog, schema, table, null);
  }

  /**
   * Clears no state; the cached result-info columns survive.
   */
  public void reset() {// Do nothing
  }

  /**
   * Returns null when the resolved data access is not a BulkTableSource. If the results table has
   * no columns yet, it takes them from the connection's result info source. The returned
   * BulkResult is paired with only the five fixed columns, and any failure is rethrown as a
   * SqlException.
   */
  public BulkResult getResultSet() throws SqlException {
    try {
      TableTarget target = resolveTarget(RESULT_INFO_TABLE);
      if (!(target.dataAccess instanceof BulkTableSource)) {
        return null;
      }
      BulkDataAccess bulkDataAccess = ((BulkDataAccess) target.dataAccess);
      BulkTable table = bulkDataAccess.getTable(RESULT_INFO_TABLE, true);
      if (table.getColumns() == null) {
        List<ColumnInfo> columns = connection.getResultInfoSource().getColumns();
        int numColumns = columns.size();
        for (int column = 0; column < numColumns; column++) {
          table.addColumn(columns.get(column));
        }
      }
      return new BulkResult(table, withResultInfoColumns(null));
    }
    catch (Exception e) {
      throw new SqlException("", StringUtils2.messageOf(e), e);
    }
  }

  /**
   * Splits at the last "#". "TEMP" is matched with equals and "CACHE" with equalsIgnoreCase. A
   * "#CACHE" suffix switches to connection.getDataAccess(false); "#TEMP" is only stripped. For
   * example, "Orders#cache" gives the name "Orders" on the cache data access. "Orders#X" keeps its
   * full name and uses the context's data access.
   */
  private TableTarget resolveTarget(SqlTable tableName) throws Exception {
    String tableString = tableName.getName();
    int sep = tableString.lastIndexOf("#");
    IDataAccess dataAccess = null;
    if (sep > -1) {
      String extension = tableString.substring(sep + 1);
      if (StringUtils2.equals(extension, "TEMP")) {
        tableString = tableString.substring(0, sep);
      }
      else if (StringUtils2.equalsIgnoreCase(extension, "CACHE")) {
        dataAccess = this.connection.getDataAccess(false);
        tableString = tableString.substring(0, sep);
      }
    }

    if (dataAccess == null) {
      dataAccess = connection.getContext().getDataAccess();
    }

    // Keeps the catalog and schema, and passes the stripped name twice to the SqlTable
    // constructor.
    SqlTable table = new SqlTable(tableName.getCatalog(), tableName.getSchema(), tableString, tableString);
    return new TableTarget(dataAccess, table, table.getFullName());
  }

  /**
   * Adds each of the entry's names as a table column, then builds one vector sized to the table's
   * column count and places each value at that column's index. Columns the entry lacks stay null;
   * for example, with table columns A, B and C and entry names C and A, the vector is [a, null,
   * c].
   */
  private void writeRows(TableTarget target, MimeEntry value) throws Exception {
    BulkTableSource tableSource = ((BulkTableSource) target.dataAccess);
    BulkTable table = tableSource.getTable(target.table);
    if (table == null) {
      throw new SqlException("", ExceptionFactory.create("The table [{0}] does not exist.", new Object[] {target.table.getName()}));
    }
    if (value.isMap()) {
      // In map form, each key is a column name and each mapped value is an Integer index into the
      // entry's values.
      HashMap map = value.getMap();
      for (String columnName : (Set<String>) map.keySet()) {
        table.addColumn(columnName);
      }
      Vector rowValues = new Vector(table.getColumnCount());
      // setSize fills the vector with nulls, so set() can write at any column index without going
      // out of bounds.
      rowValues.setSize(table.getColumnCount());
      for (Object key : map.keySet()) {
        rowValues.set(table.indexOf((String) key), value.getValue(((Integer) map.get(key)).intValue()));
      }
      table.setRows(rowValues);
    }
    else {
      String[] names = value.getNames();
      int numNames = names.length;
      for (int name = 0; name < numNames; name++) {
        table.addColumn(names[name]);
      }
      Vector rowValues = new Vector(table.getColumnCount());
      rowValues.setSize(table.getColumnCount());
      for (int name = 0; name < numNames; name++) {
        rowValues.set(table.indexOf(names[name]), value.getValue(names[name]));
      }
      table.setRows(rowValues);
    }
  }

  /**
   * Uses the default SqlBuilder's identifier quoting; the target argument does not affect the
   * result.
   */
  private static String quote(TableTarget target, String value) throws Exception {
    return SqlBuilder.createBuilder().getBuildOptions().quoteIdentifier(value);
  }

  /**
   * Produces the table's full name using '[' and ']' as the delimiters.
   */
  private static String qualifiedName(TableTarget target) throws Exception {
    return target.table.getFullName('[', ']');
  }

  /**
   * For BOOLEAN columns, "1", "y", "yes", "true" and "T" (all but "1" compared ignoring case) give
   * true, and anything else, such as "N" or "0", gives false. The value must be non-null for this
   * branch. Values for every other type are returned unchanged.
   */
  private Object convertValue(String value, int type, int width) throws SqlException {
    if (type == Types.BOOLEAN) {
      if (value.equals("1") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("T")) {
        return true;
      }
      return false;
    }
    return value;
  }

  /**
   * An immutable record of a resolved table: the data access that serves it, the suffix-stripped
   * table and that table's full name.
   */
  class TableTarget {
    public final IDataAccess dataAccess;
    public final SqlTable table;
    public final String fullName;

    public TableTarget(IDataAccess dataAccess, SqlTable table, String fullName) {
      this.dataAccess = dataAccess;
      this.table = table;
      this.fullName = fullName;
    }
  }

}
