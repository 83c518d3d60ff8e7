/*
 * Runs a prepared command's query through the connection's data access. statement() creates the
 * data statement on first need and sets its query from the parser on every call, so execute and
 * describe always see the current parse. cancel reaches only a statement that already exists.
 * release closes the statement, and the next call makes a new one.
 */
package GarviTia;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.PreparedResult;

/**
 * Sends its query to the connection's data access on one data statement, made on first use and
 * kept for the next runs, cancel and describe until the command is released.
 */
public class ServerCommand extends PreparedCommand {
  private IDataAccess dataAccess;
  private IDataStatement statement;
  private IResultSet resultSet;
  private int mode;

  /** How the caller wants the query run (1: as the server evaluates it). */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /** Runs with the parameters set last; the result is then getResultSet(). */
  public void execute() throws Exception {
    // The result is kept until the next execute replaces it.
    resultSet = execute(parameters);
  }

  public IResultSet getResultSet() {
    return resultSet;
  }

  /** The command's statement, its query as parsed: a layer below may have put its rewritten form in it. */
  private IDataStatement statement() throws Exception {
    if (statement == null) {
      // dataAccess is fetched together with the statement, so the statement always runs on the
      // access that made it.
      dataAccess = getDataAccess();
      statement = dataAccess.createStatement(query);
    }
    // This runs on every call, not only at creation, so a reused statement sees a changed parser.
    statement.getQuery().setQuery(parser);
    return statement;
  }

  @Override
  protected IResultSet executeQuery() throws Exception {
    IDataStatement st = statement();
    return dataAccess.executeQuery(st, parameters, executionOptions);
  }

  /** As the first layer of the chain that describes statements does (the engine describes none). */
  @Override
  public PreparedResult describe() throws Exception {
    IDataStatement st = statement();
    PreparedResult described = null;
    // Each layer is asked in turn, starting at the connection's data access, until one gives a
    // non-null answer. The result is null when no layer describes the statement.
    for (IDataAccess layer = dataAccess; described == null && layer != null; layer = layer.getNext())
      described = layer.prepareQuery(st);
    return described;
  }

  @Override
  public void cancel() throws Exception {
    // cancel never creates a statement: with none made yet, nothing is running.
    IDataStatement st = statement;
    if (st != null)
      dataAccess.cancelQuery(st);
  }

  @Override
  public void release() throws Exception {
    if (statement != null)
      statement.close();
    // dataAccess is kept; statement() fetches it again when it makes the next statement.
    statement = null;
  }
}
