/*
 * Exposes parameter metadata for callable statements through the JDBC ParameterMetaData interface,
 * with all behaviour inherited from ParameterMetaDataBase built from the given descriptor.
 */
package cdata.jdbc.jdbcodbc;

import GarviTia.ParameterMetaDataBase;
import GarviTia.ParameterDescriptor;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class JDBCODBCCallableParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {

  public JDBCODBCCallableParameterMetaData(ParameterDescriptor meta) throws SQLException {
    super(meta);
  }

}
