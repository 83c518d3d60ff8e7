package GarviTia;

import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.StatementType;

/** Makes the command that runs one SQL text on a connection. */
public class StatementFactory {
  /**
   * A command for the text; type is the command type of its query (1 text, 4 a stored procedure
   * call). The text is kept as written (unparsed) and goes to the data access unchanged.
   */
  public PreparedCommand createCommand(ConnectionContext2 context, int type, String sql) throws Exception {
    ServerCommand command = new ServerCommand();
    command.setConnection(context);
    command.setQuery(new SQLQuery(new SqlParser(sql, null, StatementType.UNPARSED), type));
    return command;
  }
}
