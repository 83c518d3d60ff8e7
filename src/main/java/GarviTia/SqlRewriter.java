package GarviTia;

import cdata.sql.SQLQuery;

/**
 * This interface is used to rewrite the SQL query.
 *
 */
public interface SqlRewriter {

  /**
   * Rewrites the sql.
   *
   * @param connection connection to use
   * @param query
   *          the query
   * @return the rewritten SQL statements
   */
  SQLQuery[] rewrite(ConnectionContext2 connection, SQLQuery query) throws SqlException;
}
