/*
 * Wraps a value expression as a select-list column with no table source: evaluation goes to the
 * wrapped expression, and when none is given the shared null value is returned instead.
 */
package cdata.sql;

public final class SqlConstantColumn extends SqlColumn implements ISqlElement {
	private final SqlValueExpression expression;

	public SqlConstantColumn(SqlValueExpression expr) {
		super(null, null);
		expression = expr;
	}

	/**
	 * Passes the alias as both base-column constructor arguments, where the unaliased constructor
	 * passes null for both.
	 */
	public SqlConstantColumn(String alias, SqlValueExpression expr) {
		super(alias, alias);
		expression = expr;
	}

	@Override
	public SqlExpression getExpr() {
		return expression;
	}

	@Override
	public Object clone() {
		// The clone holds the same expression object, and copyFrom then carries over the base
		// column state.
		SqlConstantColumn clone = new SqlConstantColumn(getAlias(), expression);
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public boolean equals(String value) {
		return false;
	}

	@Override
	public boolean isEvaluatable() {
		return expression != null;
	}

	@Override
	public SqlValue evaluate() {
		if (expression != null) {
			return expression.evaluate();
		} else {
			return SqlValue.getNullValueInstance();
		}
	}

	@Override
	public boolean hasAlias() {
		if (getAlias() != null) {
			return true;
		} else {
			return false;
		}
	}
}
