/*
 * Static helpers that build model statements for creating, emptying, dropping and renaming tables
 * and run them on a ConnectionContext, plus transaction control around such work. inTransaction
 * ties beginTransaction, commitTransaction and rollbackTransaction together and always puts back
 * the caller's auto-commit setting. Column helpers turn source metadata into destination columns,
 * pick columns through an index mapping and look names up by a case mode.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.ReNameTableAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Table helpers over any data access, and the DDL and transactions of a destination database.
 * TableChecks and TempTableSupport are other names of this class.
 */
public class TableBuilder {
  /** Whether the data access knows a table of that name. */
  public static boolean tableExists(IDataAccess dataAccess, SqlTable table) throws Exception {
    // A null array and an empty one from getTables both count as absent.
    TableInfo[] tables = dataAccess.getTables(table.getCatalog(), table.getSchema(), table.getName(), null);
    return tables != null && tables.length > 0;
  }

  /**
   * With useTransaction, turns auto-commit off; for DDL only where the database keeps DDL inside
   * transactions.
   */
  public static void beginTransaction(ConnectionContext connection, boolean ddl, boolean useTransaction, ILogger logger) throws Exception {
    // For DDL on a database whose DDL is not kept in transactions nothing is begun, and the
    // statements run under the current auto-commit setting.
    if (useTransaction && (!ddl || connection.supports(8))) {
      connection.beginTransaction();
      log(connection, logger, "Begin the transaction.");
    }
  }

  /** With useTransaction, commits the transaction that is open. */
  public static void commitTransaction(ConnectionContext connection, boolean ddl, boolean useTransaction, ILogger logger) throws Exception {
    // Acts whenever auto-commit is off, including when it was already off before beginTransaction;
    // when a DDL transaction was skipped and auto-commit stayed on, nothing is committed.
    if (useTransaction && !connection.getAutoCommit()) {
      connection.commitTransaction();
      log(connection, logger, "Commit the transaction.");
    }
  }

  public static void rollbackTransaction(ConnectionContext connection, boolean ddl, boolean useTransaction, ILogger logger) throws Exception {
    if (useTransaction && !connection.getAutoCommit()) {
      connection.rollbackTransaction();
      log(connection, logger, "Roll back the transaction.");
    }
  }

  private static void log(ConnectionContext connection, ILogger logger, String message) {
    // Messages go at level 5 under the transfer module of the connection's log context; a null
    // logger drops them.
    if (logger != null)
      logger.log(5, Messages2.TRANSFER.getModule(connection.getLogContext()), message);
  }

  public static void restoreAutoCommit(ConnectionContext connection, boolean autoCommit) throws Exception {
    connection.setAutoCommit(autoCommit);
  }

  /** A step of work on the database. */
  public interface Step {
    void run() throws Exception;
  }

  /**
   * Runs the step in a transaction (see beginTransaction): committed when it succeeds, rolled back
   * when it fails; auto-commit is put back either way.
   */
  public static void inTransaction(ConnectionContext connection, boolean ddl, boolean useTransaction, ILogger logger, Step step) throws Exception {
    // Read before beginTransaction changes it, so the finally puts back the caller's own setting,
    // not the transaction's.
    boolean autoCommit = connection.getAutoCommit();
    try {
      // Beginning sits inside the try, so a failure there also leads to the rollback and the
      // auto-commit restore.
      beginTransaction(connection, ddl, useTransaction, logger);
      step.run();
      commitTransaction(connection, ddl, useTransaction, logger);
    } catch (Exception x) {
      rollbackTransaction(connection, ddl, useTransaction, logger);
      // The original exception is thrown on after the rollback.
      throw x;
    } finally {
      restoreAutoCommit(connection, autoCommit);
    }
  }

  /**
   * Source columns as columns of a new table of the destination: named by their alias, typed
   * through the destination's type table, nullable.
   */
  public static ColumnInfo[] toColumnInfos(ColumnInfo[] columns, ConnectionContext connection) throws Exception {
    ColumnInfo[] result = new ColumnInfo[columns.length];
    for (int i = 0; i < columns.length; i++) {
      ColumnInfo c = columns[i];
      // Example: a column id with alias order_id becomes order_id; an empty alias falls back to
      // the column name.
      String name = StringUtils2.isNullOrEmpty(c.getColumnAlias()) ? c.getColumnName() : c.getColumnAlias();
      // The source type is turned into its type name and looked up with size, precision and scale,
      // so the destination's own SQL type is used.
      int type = connection.lookupType(ConnectionContext.getTypeName(c.getDataType()), c.getColumnSize(), c.getPrecision(), c.getScale()).getSqlType();
      result[i] = ColumnInfo.createFrom(c, i, null, null, null, null, name, name, type, c.getBinaryDataType(), c.getColumnSize(), c.getPrecision(),
          c.getScale(), false, false, false, true, false, c.getIsKey(), false, c.getDescription(), null);
    }
    return result;
  }

  /** The columns the mapping names (see ConnectionContext.mapColumnIndexes), in source order. */
  public static ColumnInfo[] mapColumns(ColumnInfo[] columns, Integer[] mapping) {
    List<ColumnInfo> mapped = new ArrayList<>();
    // Example: mapping [2, -1, 0] over columns a, b, c gives c, a; entries of -1 are skipped and
    // the order follows mapping.
    for (Integer at : mapping)
      if (at != -1)
        mapped.add(columns[at]);
    return mapped.toArray(new ColumnInfo[0]);
  }

  public static ColumnInfo[] buildColumnMappings(ColumnInfo[] columns, Integer[] mapping) {
    // Returns exactly what mapColumns returns for the same input.
    return mapColumns(columns, mapping);
  }

  /** Runs a statement of the model on the database. */
  static void execute(ConnectionContext connection, SqlStatement statement) throws Exception {
    IDataStatement s = connection.createStatement(new SQLQuery(new SqlParser(statement), 1));
    // The result is closed unread, and the statement is closed in the finally even when execution
    // throws.
    try {
      connection.executeQuery(s, null, 0).close();
    } finally {
      s.close();
    }
  }

  /**
   * CREATE [tableType] TABLE with a column of each ColumnInfo (no primary key with keyMode 1) and
   * ON COMMIT commitType ROWS when a commit type is given.
   */
  public static void createTable(ConnectionContext connection, SqlTable table, ColumnInfo[] columns, String tableType, String commitType, WriteOptions options) throws Exception {
    SqlCollection<SqlColumnDefinition> definitions = new SqlCollection<>();
    for (ColumnInfo c : columns) {
      SqlColumnDefinition d = ColumnDefinitionFactory.create(c);
      // With &= a column that is not a key stays not a key, and keyMode 1 clears every key flag.
      d.IsKey &= options.keyMode != 1;
      definitions.add(d);
    }
    SqlCreateTableStatement create = new SqlCreateTableStatement(null);
    create.setTable(table);
    create.setColumnDefinition(definitions);
    // The table type is set only when given; the commit type is passed through as it is.
    if (!StringUtils2.isNullOrEmpty(tableType))
      create.setTableType(tableType);
    create.setCommitType(commitType);
    execute(connection, create);
  }

  /** Whether rows match on the column: a key, or one of the options' keyColumns. */
  public static boolean isIncluded(ColumnInfo column, WriteOptions options) {
    // A key column counts even when keyColumns does not name it.
    return column.getIsKey() || StringUtils2.contains(options.keyColumns, column.getColumnName());
  }

  public static void dropTable(ConnectionContext connection, SqlTable table) throws Exception {
    SqlDropStatement drop = new SqlDropStatement(null);
    drop.setTable(table);
    execute(connection, drop);
  }

  /** Deletes every row (DELETE: TRUNCATE is not standard everywhere). */
  public static void truncateTable(ConnectionContext connection, SqlTable table) throws Exception {
    SqlDeleteStatement delete = new SqlDeleteStatement(null);
    delete.setTable(table);
    execute(connection, delete);
  }

  public static void truncate(ConnectionContext connection, SqlTable table) throws Exception {
    truncateTable(connection, table);
  }

  /** Copies every row of from into to, by the names of from's columns. */
  public static void copyRows(ConnectionContext connection, SqlTable from, SqlTable to) throws Exception {
    connection.copyRows(from, to, new ArrayList<>());
  }

  /** ALTER TABLE from RENAME TO the name of to (a table keeps its schema). */
  public static void renameTable(ConnectionContext connection, SqlTable from, SqlTable to) throws Exception {
    // Only the name of to is used; its catalog and schema are not carried into the rename.
    SqlAlterTableStatement alter = new SqlAlterTableStatement(false, new ReNameTableAction(new SqlTable(to.getName())));
    alter.setTable(from);
    execute(connection, alter);
  }

  /** The unsigned form of a type name: "INTEGER" gives "INTEGER UNSIGNED". */
  public static String widenTypeName(String typeName) {
    return typeName + " UNSIGNED";
  }

  /** The signed type that holds every value of the unsigned one: TINYINT to SMALLINT ... BIGINT to DECIMAL. */
  public static int widenType(int type) {
    switch (type) {
      case Types.TINYINT: return Types.SMALLINT;
      case Types.SMALLINT: return Types.INTEGER;
      case Types.INTEGER: return Types.BIGINT;
      case Types.BIGINT: return Types.DECIMAL;
      // Types other than the four integer kinds, DECIMAL included, come back unchanged, so
      // widening BIGINT twice still gives DECIMAL.
      default: return type;
    }
  }

  /** Mode 1: names match exactly; any other mode: ignoring case. */
  public static boolean namesMatch(String name, String other, int mode) {
    // Example: id and ID match in mode 0 but not in mode 1.
    return mode == 1 ? StringUtils2.equals(name, other) : StringUtils2.equalsIgnoreCase(name, other);
  }

  /** The position of the column of that name, or -1. */
  public static int indexOf(ColumnInfo[] columns, String name, int mode) {
    // The first matching column wins when several match, such as id and ID in a mode that ignores
    // case.
    for (int i = 0; i < columns.length; i++)
      if (namesMatch(columns[i].getColumnName(), name, mode))
        return i;
    return -1;
  }
}
