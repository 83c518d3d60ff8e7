/*
 * Runs a small fixed set of parsed statements directly against the memory tables that
 * TempTableManager keeps. Table lookups go through getTable, with creation allowed only for CREATE
 * TABLE. Other statements need an existing table and throw otherwise. The catalog methods answer
 * only from those tables. The transaction, connection and procedure methods do nothing or return
 * empty arrays.
 */
package GarviTia;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.TableInfo;
import java.util.Vector;

/**
 * The connection's memory tables as a data access, the one bulk rows use by default. Statements:
 * CREATE TABLE, DROP TABLE, INSERT ... VALUES (literals or parameters), DELETE (all rows) and
 * SELECT * FROM a table. Catalog calls know only the tables and their columns; the tables take no
 * part in transactions.
 */
public class BulkDataAccess extends TempTableManager implements IDataAccess, BulkTableSource {

  @Override
  public BulkTable getTable(SqlTable table) {
    // Looks up without creating, so a missing table gives null.
    return getTable(table, false);
  }

  @Override
  public BulkTable getTable(SqlTable table, boolean create) {
    // The cast relies on TempTableManager holding BulkTable instances for this class.
    return (BulkTable) super.getTable(table, create);
  }

  /** The rows of the table as entries; none when it does not exist. */
  public MimeEntry[] getRows(SqlTable table) {
    BulkTable found = getTable(table);
    // The rows are copied into a new array.
    return found == null ? new MimeEntry[0] : found.getRows().toArray(new MimeEntry[0]);
  }

  public IDataStatement createStatement(SQLQuery query) {
    // The statement carries only its query and is never passed through, so executeQuery parses
    // nothing itself.
    return new IDataStatement() {
      public SQLQuery getQuery() {
        return query;
      }

      public boolean getQueryPassThrough() {
        return false;
      }

      public void close() {}
    };
  }

  public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params, int maxRecords) throws Exception {
    SqlStatement sql = statement.getQuery().getStatement();
    // CREATE TABLE creates the table if it is missing and appends its columns. Each new column's
    // index is the current column count, so columns are numbered in definition order from 0.
    if (sql instanceof SqlCreateTableStatement) {
      BulkTable table = getTable(sql.getTable(), true);
      for (SqlColumnDefinition definition : ((SqlCreateTableStatement) sql).getColumnDefinitions()) {
        // ColumnSize fills both size and precision, and an unparseable size or scale becomes 0.
        table.addColumn(new ColumnInfo(table.getColumnCount(), null, null, table.getName(), definition.ColumnName, JdbcTypeNames.getTypeCode(definition.DataType),
            StringUtils2.toInt(definition.ColumnSize, 0), StringUtils2.toInt(definition.ColumnSize, 0), StringUtils2.toInt(definition.Scale, 0),
            false, false, false, definition.IsNullable, false, definition.IsKey, false, null, null, null));
      }
      return new UpdateResult(0);
    }
    // Every statement after CREATE needs the table to exist, or existing throws "does not exist".
    BulkTable table = existing(sql.getTable());
    if (sql instanceof SqlDropStatement) {
      dropTable(table);
      return new UpdateResult(0);
    }
    // Only DELETE without WHERE is run. The count is read before clear, so the result reports the
    // rows removed.
    if (sql instanceof SqlDeleteStatement && sql.getCriteria() == null) {
      int count = table.rows.size();
      table.clear();
      return new UpdateResult(count);
    }
    // Only INSERT with VALUES is run, not INSERT ... SELECT.
    if (sql instanceof SqlInsertStatement && ((SqlInsertStatement) sql).getSelect() == null) {
      SqlCollection<SqlColumn> columns = sql.getColumns();
      for (SqlExpression[] values : ((SqlInsertStatement) sql).getValues()) {
        Vector row = new Vector();
        // The row is sized to the table's columns, so columns the statement does not name stay
        // null.
        row.setSize(table.getColumnCount());
        for (int i = 0; i < values.length; i++) {
          // Without a column list, values go by position. With one, each value goes to the index
          // of its named column, and a name the table lacks gives an index that set rejects.
          row.set(columns.isEmpty() ? i : table.getColumnIndex(columns.get(i).getColumnName()), valueOf(values[i], params));
        }
        table.setRows(row);
      }
      // The count is the number of VALUES rows, for example 3 for "VALUES (1), (2), (3)".
      return new UpdateResult(((SqlInsertStatement) sql).getValues().size());
    }
    // Only an unfiltered SELECT * is answered, giving every row in the table's own column order. A
    // table with no columns gives an empty column list.
    if (sql instanceof SqlSelectStatement && ((SqlSelectStatement) sql).isAsteriskQuery() && sql.getCriteria() == null) {
      return new BulkResult(table, table.getColumns() == null ? new ColumnInfo[0] : table.getColumns());
    }
    // Any other statement, including DELETE with WHERE, is rejected.
    throw new SqlException("", ExceptionFactory.create("Feature is not supported."));
  }

  private BulkTable existing(SqlTable name) throws SqlException {
    BulkTable table = getTable(name);
    if (table == null) {
      throw new SqlException("", ExceptionFactory.create("The table [{0}] does not exist.", new Object[] {name.getName()}));
    }
    return table;
  }

  /** A literal's value, or the value of the parameter of that name. */
  private static Object valueOf(SqlExpression value, QueryParameterCollection params) {
    // Only a SqlValueExpression can name a parameter. Any other expression is evaluated as a
    // literal.
    String name = value instanceof SqlValueExpression ? ((SqlValueExpression) value).getParameterName() : null;
    if (name == null) {
      return value.evaluate().getOriginalValue();
    }
    QueryParameter parameter = params == null ? null : params.get(name);
    // A parameter name absent from params, or a null params, gives null rather than an error.
    return parameter == null ? null : parameter.getOriginalValue();
  }

  /**
   * Answers from the one table named by catalog, schema and table, giving all of its columns. A
   * missing table gives none.
   */
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
    BulkTable found = getTable(new SqlTable(catalog, schema, table));
    return found == null || found.getColumns() == null ? new ColumnInfo[0] : found.getColumns();
  }

  /** The table of that name, if there is one. */
  public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
    BulkTable found = getTable(new SqlTable(catalog, schema, table));
    // The entry carries only the table name, with catalog and schema left null.
    return found == null ? new TableInfo[0] : new TableInfo[] {new TableInfo(null, null, found.getName(), "TABLE", null)};
  }

  public PreparedResult prepareQuery(IDataStatement statement) {
    // Preparing describes no columns and no parameters.
    return new PreparedResult(new ColumnInfo[0], QueryParameterCollection.Empty);
  }

  public boolean getAutoCommit() {
    return true;
  }

  public void setAutoCommit(boolean autoCommit) {}

  public void beginTransaction() {}

  public void commitTransaction() {}

  public void rollbackTransaction() {}

  /**
   * The tables take no part in transactions, so the level reported is TRANSACTION_NONE.
   */
  public int getIsolationLevel() {
    return java.sql.Connection.TRANSACTION_NONE;
  }

  public void setIsolationLevel(int level) {}

  public void reset() {}

  public CatalogInfo[] getCatalogs() {
    return new CatalogInfo[0];
  }

  public SchemaInfo[] getSchemas(String catalog) {
    return new SchemaInfo[0];
  }

  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) {
    return new PrimaryKeyInfo[0];
  }

  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) {
    return new ForeignKeyInfo[0];
  }

  public IndexInfo[] getIndexes(String catalog, String schema, String table) {
    return new IndexInfo[0];
  }

  public SpInfo[] getProcedures(String catalog, String schema, String procedure) {
    return new SpInfo[0];
  }

  public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) {
    return new SpParameterInfo[0];
  }

  public void testConnection() {}

  public void connect() {}

  public void disconnect() {}

  /** The bottom of its chain. */
  public IDataAccess getNext() {
    return null;
  }

  public void cancelQuery(IDataStatement statement) {}
}
