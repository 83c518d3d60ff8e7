package cdata.jdbc.jdbcodbc;

import GarviTia.CallableStatementBase;
import GarviTia.ConnectionWrapper;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class JDBCODBCCallableStatement extends CallableStatementBase implements CallableStatement {

  /**
   * Arguments are handed to the base class unchanged and in the same order.
   */
  public JDBCODBCCallableStatement(String firstParam, ConnectionWrapper secondParam, int thirdParam, int fourthParam, int fifthParam) throws SQLException {
    super(firstParam, secondParam, thirdParam, fourthParam, fifthParam);
  }

}
