package GarviTia;

import cdata.sql.SqlFormulaColumn;

/** Helpers of the engine over queries, parameters and connections. */
public final class SqlUtils2 {
  private SqlUtils2() {
  }

  /** The name a result column of a call without an alias takes: the function name, as computed columns do. */
  public static String getDefaultAlias(SqlFormulaColumn column) {
    return column.getColumnName();
  }
}
