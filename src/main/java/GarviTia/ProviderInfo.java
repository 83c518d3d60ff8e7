/*
 * Fixed answers to the engine's capability questions about an ODBC source: option defaults,
 * provider attributes, WHERE operators and capability names. All members are static and the class
 * is never instantiated.
 */
package GarviTia;

import cdata.sql.DbOptions;

import java.util.EnumMap;
import java.util.Map;

/**
 * What the driver takes an ODBC source to do where the connection sets nothing: SQL-92. Plain
 * SQL without a WHERE is pushed to the source whole; SQLCapabilityCriteria has no default here, so
 * SqlCapabilityEvaluation takes it as Partial and evaluates a SELECT with a WHERE itself. Functions
 * not listed as server-side are evaluated here.
 */
public final class ProviderInfo {
  /**
   * Filled once in the static block and never changed afterwards; options not put there have no
   * default.
   */
  private static final Map<DbOptions, String> DEFAULTS = new EnumMap<>(DbOptions.class);

  static {
    // One comma-separated string with no spaces between names.
    DEFAULTS.put(DbOptions.ServerSideFunctions, "COUNT,COUNT_DISTINCT,SUM,AVG,MIN,MAX,UPPER,LOWER,SUBSTRING,TRIM,"
        + "CHAR_LENGTH,CHARACTER_LENGTH,OCTET_LENGTH,POSITION,COALESCE,NULLIF,CAST,CASE,EXTRACT,"
        + "CURRENT_DATE,CURRENT_TIME,CURRENT_TIMESTAMP");
    DEFAULTS.put(DbOptions.SourceResolvesAliases, "true");
    DEFAULTS.put(DbOptions.SourceResolvesConstantColumns, "true");
  }

  private ProviderInfo() {
  }

  /** The option's default; null for none. */
  public static String getDefault(DbOptions option) {
    return DEFAULTS.get(option);
  }

  /** An attribute of the provider; an ODBC source is a real database (RealDB), and has no other. */
  public static String getAttribute(String name) {
    // The match ignores case: "realdb" and "RealDB" both give "true", and every other name gives
    // null.
    return "RealDB".equalsIgnoreCase(name) ? "true" : null;
  }

  /** The SQL-92 comparison and logical operators the source takes in a WHERE clause. */
  public static String[] getSupportedOperators() {
    // A new array on every call, so a caller may change it without affecting others.
    return new String[] {"=", "<>", "<", ">", "<=", ">=", "LIKE", "NOT LIKE", "IN", "NOT IN", "IS NULL", "IS NOT NULL", "BETWEEN",
        "AND", "OR", "NOT"};
  }

  /** The capability names (CapabilityList) the source has, comma-separated. */
  public static String getSqlCapabilities() {
    return "aggs,countdistinct,joins,subqueries,having,orderby,groupby";
  }
}
