/*
 * Two fixed case-insensitive maps from function name to rewrite rule. map builds them from
 * alternating name and rule arguments, and Rename covers every entry except NULLIF.
 */
package GarviTia;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

import java.util.Map;
import java.util.TreeMap;

/** The function substitutions of FunctionSubstitutionNormalizer, keyed by function name. */
final class FunctionSubstitutionMaps {

  /** SQL-92 forms: NULLIF as CASE, UCASE and LCASE as UPPER and LOWER. */
  static final Map<String, ColumnRewriteRule> standardMap = map("NULLIF", new NullIfRewriter(), "UCASE", new Rename("UPPER", 1),
      "LCASE", new Rename("LOWER", 1));

  /** The engine's two-argument null functions ISNULL, IFNULL and NVL as COALESCE. */
  static final Map<String, ColumnRewriteRule> coreMap = map("ISNULL", new Rename("COALESCE", 2), "IFNULL", new Rename("COALESCE", 2),
      "NVL", new Rename("COALESCE", 2));

  private FunctionSubstitutionMaps() {
  }

  private static Map<String, ColumnRewriteRule> map(Object... pairs) {
    Map<String, ColumnRewriteRule> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (int i = 0; i < pairs.length; i += 2)
      map.put((String) pairs[i], (ColumnRewriteRule) pairs[i + 1]);
    return map;
  }

  /** Calls another function with the same arguments, for calls with that many arguments. */
  private static final class Rename implements ColumnRewriteRule {
    private final String name;
    /**
     * The exact argument count a call must have to be renamed.
     */
    private final int arguments;

    Rename(String name, int arguments) {
      this.name = name;
      this.arguments = arguments;
    }

    @Override
    public SqlExpression rewrite(SqlColumn column) {
      SqlFormulaColumn f = (SqlFormulaColumn) column;
      // Only the name changes: the alias, its flag, the parameters and the OVER clause carry over,
      // so IFNULL(a, 0) AS v becomes COALESCE(a, 0) AS v.
      return new SqlFormulaColumn(name, f.getAlias(), f.getParameters(), f.hasAlias(), f.getOverClause());
    }

    @Override
    public boolean isMatch(SqlColumn column) {
      // The argument count guards the rename: ISNULL(a) with one argument does not match and stays
      // as written.
      return column instanceof SqlFormulaColumn && ((SqlFormulaColumn) column).getParameters().size() == arguments;
    }
  }
}
