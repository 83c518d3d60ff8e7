/*
 * Evaluates a parsed SQL expression without running a query. build stores the expression and
 * returns the builder, so calls can be chained. evaluate then walks the tree recursively: a
 * function call has its arguments evaluated first, then the function the context resolves is run
 * on them. Any other node yields its own original value.
 */
package GarviTia;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

/**
 * An expression made ready to evaluate outside a query: a function call (SqlFormulaColumn) calls
 * the function the context resolves with its evaluated arguments; any other expression is its
 * literal value.
 */
public class ExpressionBuilder {
  private SqlExpression expression;

  public ExpressionBuilder build(SqlExpression expression) {
    this.expression = expression;
    return this;
  }

  /** The value of the expression in the context; it reads no columns, so row is not used. */
  public Object evaluate(FormulaEvaluationContext context, Object row) throws Exception {
    return evaluate(expression, context);
  }

  /**
   * Depth-first, so in UPPER(LOWER('a')) the inner call runs first, and its result becomes the
   * outer call's only argument.
   */
  private static Object evaluate(SqlExpression e, FormulaEvaluationContext context) throws Exception {
    if (!(e instanceof SqlFormulaColumn))
      return e.evaluate().getOriginalValue();
    SqlCollection<SqlExpression> parameters = ((SqlFormulaColumn) e).getParameters();
    Object[] args = new Object[parameters.size()];
    for (int i = 0; i < args.length; i++)
      args[i] = evaluate(parameters.get(i), context);
    return ((SqlFormulaColumn) e).getFunction(context).evaluate(new FormulaColumn.FunctionContextAdapter(context), args);
  }
}
