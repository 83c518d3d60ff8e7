/*
 * Wraps either a literal SqlValue or a named parameter, never both; evaluate returns the literal,
 * and anything not evaluatable yields the shared NULL SqlValue.
 */
package cdata.sql;

/** A literal value, or a parameter such as @p1 (then the value stays unknown until it is bound). */
public class SqlValueExpression extends SqlExpression {
    private final SqlValue value;
    private final String parameterName;

    public SqlValueExpression(SqlValue value) {
        this.value = value;
        this.parameterName = null;
    }

    /** A parameter reference with the given name. */
    public SqlValueExpression(String parameterName) {
        this.value = null;
        this.parameterName = parameterName;
    }

    public SqlValueExpression(SqlValueType type, String value) {
        // Goes through the two-argument SqlValue, so a NUMBER text such as 42 gets Types.INTEGER
        // from its digit count.
        this(new SqlValue(type, value));
    }

    public static SqlValueExpression getNullValueInstance() {
        return new SqlValueExpression(SqlValue.getNullValueInstance());
    }

    /** The parameter name, or null for a literal. */
    public String getParameterName() {
        return parameterName;
    }

    /** A literal is evaluatable; a parameter never is. */
    @Override
    public boolean isEvaluatable() {
        return parameterName == null && value != null;
    }

    @Override
    public SqlValue evaluate() {
        return isEvaluatable() ? value : SqlValue.getNullValueInstance();
    }

    @Override
    public Object clone() {
        // A literal copy shares the same SqlValue object, whose fields are final; a parameter copy
        // carries only the name.
        return parameterName != null ? new SqlValueExpression(parameterName) : new SqlValueExpression(value);
    }
}
