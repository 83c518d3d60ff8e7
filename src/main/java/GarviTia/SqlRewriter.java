package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.SQLQuery;
import cdata.sql.SqlStatement;

import java.util.List;

/**
 * This interface is used to rewrite the SQL query.
 *
 * A rewriter changes a statement in place. Subclasses override one of the chained entry points
 * rewrite, rewriteStatement or normalize; nested queries are reached through StatementVisitor.
 */
public abstract class SqlRewriter {

  /** The rewriter given at construction; rewrite(ConnectionContext2, SQLQuery) runs it next. */
  protected SqlRewriter next;
  /** The caller's warnings list (may be null). */
  protected List<Exception> warnings;

  protected SqlRewriter(SqlRewriter parent, List<Exception> warnings) {
    this.next = parent;
    this.warnings = warnings;
  }

  public void rewrite(SqlStatement statement, IDataMetadata metadata) throws Exception {
    rewriteStatement(statement, metadata);
  }

  public void rewriteStatement(SqlStatement statement, IDataMetadata metadata) throws Exception {
    normalize(statement, metadata);
  }

  public void normalize(SqlStatement statement, IDataMetadata metadata) throws Exception {
  }

  /**
   * Rewrites the sql.
   *
   * @param connection connection to use
   * @param query
   *          the query
   * @return the rewritten SQL statements
   */
  public SQLQuery[] rewrite(ConnectionContext2 connection, SQLQuery query) throws SqlException {
    try {
      rewrite(query.getStatement(), null);
    } catch (Exception ex) {
      throw new SqlException("SqlRewriter", StringUtils2.getMessage(ex), ex);
    }
    return next == null ? new SQLQuery[] { query } : next.rewrite(connection, query);
  }
}
