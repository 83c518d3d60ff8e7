/*
 * Rewrites concatenation and modulus operations in a SELECT as CONCAT and MOD function calls, so
 * later steps see functions instead of those operators. It registers under the OperationExpression
 * normalization option and walks the statement's clauses through mapClauses.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/**
 * Writes the operators that are not SQL-92 arithmetic as functions: a || b || c becomes
 * CONCAT(a, b, c) and a % b becomes MOD(a, b).
 */
final class OperationExpressionNormalizer extends SelectNormalizer {

  OperationExpressionNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.OperationExpression, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    // Each expression is offered in turn, and returning it unchanged keeps it. Only CONCAT and
    // MODULUS operations are replaced; MOD takes left and right in their order, so a % b never
    // becomes MOD(b, a).
    mapClauses(select, e -> {
      if (!(e instanceof SqlOperationExpression))
        return e;
      SqlOperationExpression op = (SqlOperationExpression) e;
      if (op.getOperator() == SqlOperationType.CONCAT)
        return ConcatFlattenNormalizer.flatten(new SqlFormulaColumn("CONCAT", ConcatFlattenNormalizer.parts(op)));
      if (op.getOperator() == SqlOperationType.MODULUS)
        return new SqlFormulaColumn("MOD", list(op.getLeft(), op.getRight()));
      return e;
    });
  }
}
