/*
 * Declares how a connection makes its statements, database metadata and parameter metadata; each
 * subclass supplies these objects.
 */
package GarviTia;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

/** Makes the JDBC objects of a connection: its statements and metadata. */
public abstract class JDBCClassFactory {
  /**
   * A statement of the connection; without SQL a plain Statement, with SQL a prepared or callable
   * one. type, concurrency and holdability are the JDBC result set constants.
   */
  public abstract CallableStatement createStatement(ConnectionWrapper connection, String sql, int type, int concurrency,
      int holdability) throws SQLException;

  public abstract DatabaseMetaData createMetaData(ConnectionWrapper connection) throws SQLException;

  /**
   * Built from a ParameterDescriptor alone, with no connection passed.
   */
  public abstract ParameterMetaData createParameterMetaData(ParameterDescriptor parameters) throws SQLException;
}
