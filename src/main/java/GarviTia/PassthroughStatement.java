/*
 * Wraps a query and its connection as an IDataStatement for the engine's own use.
 */
package GarviTia;

import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;

/** The statement the engine makes for a query when its data access makes none. */
public class PassthroughStatement implements IDataStatement {
  private final MetadataProvider connection;
  private final SQLQuery query;

  public PassthroughStatement(MetadataProvider connection, SQLQuery query) {
    this.connection = connection;
    this.query = query;
  }

  public SQLQuery getQuery() {
    return query;
  }

  /** As the connection's QueryPassthrough property says. */
  public boolean getQueryPassThrough() {
    // False when the property is unset.
    return connection.getBooleanProperty("QueryPassthrough", false);
  }

  /**
   * Holds nothing to release, so closing does nothing and the query stays readable.
   */
  public void close() {
  }
}
