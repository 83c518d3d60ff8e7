/*
 * The same class serves each substitution map, and the options and map come from the caller. For
 * each expression mapClauses hands over, a function call named in the map is rewritten when its
 * rule matches; anything else comes back unchanged.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;
import java.util.Map;

/** Rewrites the function calls its map names by the map's rule (see FunctionSubstitutionMaps). */
final class FunctionSubstitutionNormalizer extends SelectNormalizer {
  private final Map<String, ColumnRewriteRule> substitutions;

  FunctionSubstitutionNormalizer(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors,
      Map<String, ColumnRewriteRule> substitutions) {
    super(options, metadata, errors);
    this.substitutions = substitutions;
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    mapClauses(select, e -> {
      ColumnRewriteRule rule = e instanceof SqlFormulaColumn ? substitutions.get(((SqlColumn) e).getColumnName()) : null;
      try {
        return rule != null && rule.isMatch((SqlColumn) e) ? rule.rewrite((SqlColumn) e) : e;
      } catch (Exception ex) {
        errors.add(ex);
        return e;
      }
    });
  }
}
