/*
 * Answers JDBC parameter metadata from a ParameterDescriptor, checking every 1-based index against
 * its list before reading it.
 */
package GarviTia;

import cdata.sql.QueryParameter;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/** ParameterMetaData over a ParameterDescriptor; parameter indexes are 1-based. */
public class ParameterMetaDataBase implements ParameterMetaData {
  private final ParameterDescriptor descriptor;

  public ParameterMetaDataBase(ParameterDescriptor descriptor) throws SQLException {
    this.descriptor = descriptor;
  }

  private QueryParameter at(int param) throws SQLException {
    // Index 1 is the first parameter; 0, or an index past the count, throws SQLSTATE 07009.
    if (param < 1 || param > descriptor.parameters.size())
      throw new SQLException("Parameter index out of range: " + param, "07009");
    return descriptor.parameters.get(param - 1);
  }

  public int getParameterCount() { return descriptor.parameters.size(); }

  /**
   * These call at only to check the index: nullability is always reported unknown, and precision
   * and scale are always 0.
   */
  public int isNullable(int param) throws SQLException { at(param); return parameterNullableUnknown; }

  public boolean isSigned(int param) throws SQLException {
    int t = getParameterType(param);
    // Signedness follows the type code alone; an integer or decimal type gives true, any other
    // type false.
    return JdbcTypeNames.isIntegerType(t) || JdbcTypeNames.isDecimalType(t);
  }

  public int getPrecision(int param) throws SQLException { at(param); return 0; }

  public int getScale(int param) throws SQLException { at(param); return 0; }

  public int getParameterType(int param) throws SQLException { return at(param).getDataType(); }

  public String getParameterTypeName(int param) throws SQLException { return JdbcTypeNames.getTypeName(getParameterType(param)); }

  public String getParameterClassName(int param) throws SQLException {
    Object v = at(param).getOriginalValue();
    // The class of the value bound; without a value the answer is java.lang.Object.
    return (v == null ? Object.class : v.getClass()).getName();
  }

  /** Direction 1 is IN, 2 INOUT, 3 (the return value) OUT. */
  public int getParameterMode(int param) throws SQLException {
    switch (at(param).getDirection()) {
      case 1: return parameterModeIn;
      case 2: return parameterModeInOut;
      case 3: return parameterModeOut;
      default: return parameterModeUnknown;
    }
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only this object itself can be unwrapped; nothing is wrapped beneath it.
    if (iface.isInstance(this)) return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
