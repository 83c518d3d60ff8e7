/*
 * Parses one SQL text and picks the command class that runs it by the kind of statement the parser
 * produced, then gives that command the connection and a query built from the parser and command
 * type. A parse failure either propagates, or, when the connection's querypassthrough property is
 * true, gives an unparsed parser that still carries the failure.
 */
package GarviTia;

import cdata.sql.SQLQuery;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlCheckCacheStatement;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.StatementType;
import java.sql.SQLException;

/** Makes the command that runs one SQL text on a connection. */
public class StatementFactory {
  /**
   * A command for the text (TempTableCommand for CACHE, CheckCacheCommand for CHECKCACHE,
   * InsertStatementExecutor for an INSERT, ScopeIdentityResultSet for SELECT SCOPE_IDENTITY()); type
   * is the command type of its query (1 text, 4 a stored procedure call). The text is parsed; a parse
   * error fails the statement, unless the connection's QueryPassthrough is on: then the text is kept
   * unparsed and goes to the data access unchanged.
   */
  public PreparedCommand createCommand(ConnectionContext2 context, int type, String sql) throws Exception {
    SqlParser parser = parse(context, sql);
    // Tested in this order: CACHE, CHECKCACHE, INSERT, then a bare SELECT SCOPE_IDENTITY(); any
    // other statement gets a ServerCommand.
    PreparedCommand command = parser.getStatement() instanceof SqlCacheStatement ? new TempTableCommand()
        : parser.getStatement() instanceof SqlCheckCacheStatement ? new CheckCacheCommand()
        : parser.getStatement() instanceof SqlInsertStatement ? new InsertStatementExecutor()
        : isScopeIdentity(parser.getSelect()) ? new ScopeIdentityResultSet() : new ServerCommand();
    command.setConnection(context);
    command.setQuery(new SQLQuery(parser, type));
    return command;
  }

  /** createCommand on the connection CHECKCACHE repairs through. */
  public PreparedCommand create(DbConnection context, int type, String sql) throws Exception {
    // The DbConnection must also be a ConnectionContext2, or the cast throws ClassCastException.
    return createCommand((ConnectionContext2) context, type, sql);
  }

  /** SELECT SCOPE_IDENTITY(): the key the connection's last INSERT added. */
  private static boolean isScopeIdentity(SqlQueryStatement select) {
    // All must hold: a select with no table name, exactly one column, that column a function call,
    // and its name SCOPE_IDENTITY in any case; SELECT SCOPE_IDENTITY() FROM t does not match.
    return select != null && StringUtils2.isNullOrEmpty(select.getTableName()) && select.getColumns().size() == 1
        && select.getColumns().get(0) instanceof SqlFormulaColumn && "SCOPE_IDENTITY".equalsIgnoreCase(select.getColumns().get(0).getColumnName());
  }

  private static SqlParser parse(ConnectionContext2 context, String sql) throws SQLException {
    try {
      return SqlParser.Parse(sql);
    } catch (Exception x) {
      // The property is read under its lower-case key, and only the text true in any case allows
      // pass-through; otherwise an SQLException is rethrown as it is and any other exception is
      // converted into a driver exception.
      if (!"true".equalsIgnoreCase(context.getConnectionProperty("querypassthrough")))
        throw x instanceof SQLException ? (SQLException) x : DriverException.create(DecodeException.convert(x));
      SqlParser unparsed = new SqlParser(sql, null, StatementType.UNPARSED);
      // The parse error stays on the unparsed parser, so a later stage can still report it.
      unparsed.failedParseException = x;
      return unparsed;
    }
  }
}
