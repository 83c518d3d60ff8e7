/*
 * Exposes an operation expression as a column: evaluability and evaluation pass through to the
 * wrapped operation, and the null value is returned when it cannot be evaluated.
 */
package cdata.sql;

/**
 * An SQL column structure that represents an SQL column with an expression.
 */
public final class SqlOperationColumn extends SqlColumn implements ISqlElement {
    private final SqlOperationExpression operation;

    /**
     * Expose an unaliased operation.
     */
    public SqlOperationColumn(SqlOperationExpression operation) {
        // Name and alias are both null, so hasAlias returns false.
        super(null, null);
        this.operation = operation;
    }

    /**
     * Expose an aliased operation
     */
    public SqlOperationColumn(String alias, SqlOperationExpression operation) {
        // The alias is used as both the column name and the alias.
        super(alias, alias);
        this.operation = operation;
    }

    @Override
    public SqlExpression getExpr() {
        return operation;
    }

    @Override
    public boolean equals(String col) {
        // Never matches a column by name.
        return false;
    }

    @Override
    public boolean isEvaluatable() {
        return operation != null && operation.isEvaluatable();
    }

    @Override
    public SqlValue evaluate() {
        if (isEvaluatable()) {
            return operation.evaluate();
        }
        return SqlValue.getNullValueInstance();
    }

    @Override
    public Object clone() {
        // The copy shares the same operation instance, and the column name is passed in as its
        // alias.
        SqlOperationColumn instance = new SqlOperationColumn(getColumnName(), operation);
        instance.copyFrom(this);
        return instance;
    }

    @Override
    public boolean hasAlias() {
        if (getAlias() != null) {
            return true;
        }

        return false;
    }
}
