/*
 * Answers the JDBC type name of a java.sql.Types code by passing the code on to JdbcTypeNames.
 */
package GarviTia;

/**
 * The type names of the source: the JDBC name of each java.sql.Types code.
 */
public class DataTypeInfo {
  public String getTypeName(int sqlType) {
    return JdbcTypeNames.getTypeName(sqlType);
  }
}
