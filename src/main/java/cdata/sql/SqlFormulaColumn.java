/*
 * Represents a function call or CASE as a column whose name is the function name and whose
 * parameters are the arguments. Typing asks the evaluation context for the resolved function and,
 * when needed, for the first argument's column metadata. A CASE built only from constant parts can
 * be folded to a value without a row. clone deep-copies the arguments and the OVER clause.
 */
package cdata.sql;

/**
 * A function call, aggregate or CASE: the name is the function name and the parameters are its
 * arguments. CASE is named "CASE" with parameters (operand or null, when1, then1, ..., else).
 */
public class SqlFormulaColumn extends SqlColumn implements IFormula {
    private SqlCollection<SqlExpression> parameters;
    private SqlOverClause overClause;

    public SqlFormulaColumn(String name, SqlCollection<SqlExpression> parameters) {
        this(name, null, parameters, false, null);
    }

    public SqlFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters) {
        // hasAlias is true exactly when an alias was given.
        this(name, alias, parameters, alias != null, null);
    }

    public SqlFormulaColumn(String name, SqlCollection<SqlExpression> parameters, SqlOverClause overClause) {
        this(name, null, parameters, false, overClause);
    }

    public SqlFormulaColumn(String name, String alias, SqlCollection<SqlExpression> parameters, boolean hasAlias,
            SqlOverClause overClause) {
        // No table and no value are passed, and the column name carries the function name.
        super(null, name, alias, null, hasAlias);
        this.parameters = parameters == null ? new SqlCollection<SqlExpression>() : parameters;
        this.overClause = overClause;
    }

    public SqlCollection<SqlExpression> getParameters() {
        return parameters;
    }

    public SqlOverClause getOverClause() {
        return overClause;
    }

    /** The function the context resolves for this call. */
    @Override
    public IFunction getFunction(FormulaEvaluationContext context) throws Exception {
        return context.getFunction(this);
    }

    /**
     * The function's return type; when that depends on the arguments (-99), the type of the first
     * argument column, as the context knows it.
     */
    @Override
    public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
        ResultDataType type = new ResultDataType();
        IFunction function = getFunction(context);
        if (function != null)
            type.DataType = function.getReturnDataType();
        // For example, if the function's return type is -99 and it is called as F(col), the result
        // takes col's type, size, precision and scale. If the first argument is a literal, no
        // metadata is looked up and the type stays -99.
        ColumnInfo info = type.DataType == -99 && parameters.size() > 0 && parameters.get(0) instanceof SqlColumn
                ? context.getMetadata((SqlColumn) parameters.get(0)) : null;
        if (info != null) {
            type.DataType = info.getDataType();
            type.ColumnSize = info.getColumnSize();
            type.Precision = info.getPrecision();
            type.Scale = info.getScale();
        }
        return type;
    }

    /** Only a CASE whose parts are all constant can be computed here; functions need a row context. */
    @Override
    public boolean isEvaluatable() {
        // At least three parameters are needed: the operand slot plus one WHEN and THEN pair.
        if (!"CASE".equalsIgnoreCase(getColumnName()) || parameters.size() < 3)
            return false;
        for (int i = 0; i < parameters.size(); i++)
            if (parameters.get(i) == null ? i > 0 : !parameters.get(i).isEvaluatable())
                return false;
        return true;
    }

    /** CASE [operand] WHEN w THEN t ... [ELSE e]; NULL when not evaluatable or nothing matches. */
    @Override
    public SqlValue evaluate() {
        if (!isEvaluatable())
            return SqlValue.getNullValueInstance();
        // A null operand means a searched CASE, where each WHEN is a condition; otherwise it is a
        // simple CASE that compares the operand with each WHEN value.
        SqlExpression operand = parameters.get(0);
        int i = 1;
        // The loop steps through WHEN/THEN pairs from index 1 while both members exist. For (null,
        // w1, t1, e), it tests w1 and then leaves i at 3, which is the ELSE. For (op, w1, t1, w2,
        // t2), it ends with i at 5 and there is no ELSE.
        for (; i + 1 < parameters.size(); i += 2) {
            SqlValue when = parameters.get(i).evaluate();
            // A WHEN counts only when it is TRUE; a FALSE or unknown result moves on to the next
            // pair.
            boolean hit = operand == null ? Boolean.TRUE.equals(SqlCondition.truth(when))
                    : Boolean.TRUE.equals(SqlCriteria.test(ComparisonType.EQUAL, operand.evaluate(), when));
            if (hit)
                return parameters.get(i + 1).evaluate();
        }
        // If an odd number of parameters follows the operand, one is left over and it is the ELSE;
        // with none left over the result is NULL.
        return i < parameters.size() ? parameters.get(i).evaluate() : SqlValue.getNullValueInstance();
    }

    @Override
    public Object clone() {
        // The placeholder name and the empty parameter list are overwritten by copyFrom.
        SqlFormulaColumn clone = new SqlFormulaColumn(null, null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlExpression other) {
        super.copyFrom(other);
        SqlFormulaColumn o = (SqlFormulaColumn) other;
        // The arguments and the OVER clause are cloned, so the copy can be rewritten without
        // touching the original.
        parameters = copy(o.parameters);
        overClause = copy(o.overClause);
    }
}
