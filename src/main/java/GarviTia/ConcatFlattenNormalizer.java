/*
 * Rewrites each SELECT clause through mapClauses, handing every expression to flatten. Within one
 * call, flatten lifts a single level: the parameters of a nested CONCAT are taken as they are,
 * while a chain of || is split fully by the recursive parts.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/** Flattens nested concatenation: CONCAT(CONCAT(a, b), c) and CONCAT(a || b, c) become CONCAT(a, b, c). */
final class ConcatFlattenNormalizer extends SelectNormalizer {

  ConcatFlattenNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ConcatFlatten, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    mapClauses(select, ConcatFlattenNormalizer::flatten);
  }

  /** A CONCAT with the arguments of its CONCAT arguments and the operands of its || arguments in their place. */
  static SqlExpression flatten(SqlExpression e) {
    if (!isConcat(e))
      return e;
    SqlFormulaColumn concat = (SqlFormulaColumn) e;
    SqlCollection<SqlExpression> parts = new SqlCollection<>();
    // Each CONCAT parameter contributes its own parameters unchanged; any other parameter
    // contributes its || operands, or itself.
    concat.getParameters().forEach(p -> parts.addAll(isConcat(p) ? ((SqlFormulaColumn) p).getParameters() : parts(p)));
    // An unchanged count returns the original node; e.g. CONCAT(a || b, c) has 2 parameters but 3
    // parts, giving a new CONCAT(a, b, c) with the same name and alias.
    return parts.size() == concat.getParameters().size() ? e
        : new SqlFormulaColumn(concat.getColumnName(), concat.getAlias(), parts, concat.hasAlias(), null);
  }

  private static boolean isConcat(SqlExpression e) {
    // The function name is compared ignoring case, so concat and Concat match too.
    return e instanceof SqlFormulaColumn && "CONCAT".equalsIgnoreCase(((SqlFormulaColumn) e).getColumnName());
  }

  /** The operands of a chain of || operations; the expression itself when it is none. */
  static SqlCollection<SqlExpression> parts(SqlExpression e) {
    SqlCollection<SqlExpression> parts = new SqlCollection<>();
    // Both sides are split recursively, so a || b || c in either grouping yields a, b, c in
    // left-to-right order.
    if (e instanceof SqlOperationExpression && ((SqlOperationExpression) e).getOperator() == SqlOperationType.CONCAT) {
      parts.addAll(parts(((SqlOperationExpression) e).getLeft()));
      parts.addAll(parts(((SqlOperationExpression) e).getRight()));
    } else {
      parts.add(e);
    }
    return parts;
  }
}
