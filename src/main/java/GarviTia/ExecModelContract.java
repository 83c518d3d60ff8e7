/*
 * The engine implements this interface for the nodes it builds: it evaluates queries, makes and
 * logs statements, builds per-table sources and runs statements. The default methods are aliases
 * that forward to the abstract members. An implementer supplies only the abstract ones, and both
 * names always give the same result.
 */
package GarviTia;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.JoinType;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/**
 * What the engine (ExecModel) offers the nodes it builds. The table sources call some members
 * under second names, which default to the first.
 */
public interface ExecModelContract extends ConnectionDataAccess {
  IQueryEvaluationResult evaluateQuery(SQLQuery query) throws Exception;

  PageConfig getPageConfig();

  /** The top of the connection's data-access chain. */
  IDataAccess getDataAccess();

  ExecStatement wrapStatement(IDataStatement parent, SqlParser query, QueryParameterCollection params, ParamSource paramSource);

  /** The source of one FROM table of the statement, joined as joinType says. */
  ExecNode createExecNode(SqlStatement statement, ConnectionContext context, SqlTable table, JoinType joinType) throws Exception;

  void logStatement(IDataStatement statement);

  /** Runs the statement: recursive evaluates it in the engine, else it goes to the top of the chain. */
  IResultSet executeStatement(ExecStatement statement, int maxRecords, boolean recursive) throws Exception;

  default ProviderConfig getConfig() {
    // getConnection comes from ConnectionDataAccess, and its result serves as the provider config.
    return getConnection();
  }

  default ExecStatement createStatement(ExecStatement parent, SqlParser query, QueryParameterCollection params, ParamSource paramSource) {
    // The parent is passed on as the IDataStatement that wrapStatement takes; nothing is added.
    return wrapStatement(parent, query, params, paramSource);
  }

  default void registerStatement(ExecStatement statement) {
    logStatement(statement);
  }

  default IDataAccess getDirectAccess() {
    // Gives the top of the chain, the same object as getDataAccess, not a lower layer.
    return getDataAccess();
  }

  default IResultSet execute(ExecStatement statement, int maxRecords, boolean recursive) throws Exception {
    return executeStatement(statement, maxRecords, recursive);
  }
}
