package cdata.sql;

import GarviTia.StringUtils2;
import java.sql.Types;

/**
 * An SQL expression structure that represents an operation like addition, subtraction, etc.
 */
public final class SqlOperationExpression extends SqlExpression {
    private final SqlOperationType operator;
    private final SqlExpression left;
    private final SqlExpression right;

    /**
     * Create a new operation expression.
     *
     * @param operator The operation to apply to the left and right expressions.
     * @param left The left side of the operation.
     * @param right The right side of the operation.
     */
    public SqlOperationExpression(SqlOperationType operator, SqlExpression left, SqlExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    /**
     * Get the operation that should be applied to the left and right expressions.
     *
     * @return The operation that should be applied to the left and right expressions.
     */
    public SqlOperationType getOperator() {
        return operator;
    }

    /**
     * Get the operation that should be applied to the left and right expressions. This is a {@link String} converted version of the operator ({@link SqlOperationType}).
     *
     * @return The operation that should be applied to the left and right expressions, or null for an unknown operator.
     */
    public String getOperatorAsString() {
        if (SqlOperationType.PLUS == operator) {
            return "+";
        } else if (SqlOperationType.MINUS == operator) {
            return "-";
        } else if (SqlOperationType.MULTIPLY == operator) {
            return "*";
        } else if (SqlOperationType.DIVIDE == operator) {
            return "/";
        } else if (SqlOperationType.MODULUS == operator) {
            return "%";
        } else if (SqlOperationType.CONCAT == operator) {
            return "||";
        } else if (SqlOperationType.BitwiseAND == operator) {
            return "&";
        }
        return null;
    }

    @Override
    public boolean isEvaluatable() {
        // A missing side makes the operation unevaluable, so evaluate() returns NULL instead of
        // dereferencing it.
        if(left == null || right == null) {
            return false;
        }

        return left.isEvaluatable() && right.isEvaluatable();
    }

    /**
     * Evaluate the operation.
     *
     * @param operation The operation being performed.
     * @param left The left value.
     * @param right The right value.
     * @return The result of the operation.
     */
    public static SqlValue evaluate(SqlOperationType operation, SqlValue left, SqlValue right) {
        if (left == null || SqlValueType.NULL == left.getValueType()) {
            return SqlValue.getNullValueInstance();
        }

        if (right == null || SqlValueType.NULL == right.getValueType()) {
            return SqlValue.getNullValueInstance();
        }

        String lval = left.getValueAsString(null);
        String rval = right.getValueAsString(null);

        if (SqlOperationType.CONCAT == operation) {
            return new SqlValue(SqlValueType.STRING, lval + rval);
        }

        if (SqlOperationType.PLUS == operation && left.getValueType() == SqlValueType.STRING && right.getValueType() == SqlValueType.STRING) {
            return new SqlValue(SqlValueType.STRING, lval + rval);
        }

        // Otherwise it's numeric operations
        Double ldbl = 0.0;
        try {
            ldbl = StringUtils2.parseDouble(lval, 0.0);
        } catch (Exception ex) {
            ldbl = 0.0;
        }

        Double rdbl = 0.0;
        try {
            rdbl = StringUtils2.parseDouble(rval, 0.0);
        } catch (Exception ex) {
            rdbl = 0.0;
        }

        // Operators not listed below leave the result at 0.0. Double arithmetic never throws, so x
        // / 0 gives Infinity or NaN and x % 0 gives NaN.
        Double value = 0.0;
        if (SqlOperationType.PLUS == operation) {
            value = ldbl + rdbl;
        } else if (SqlOperationType.MINUS == operation) {
            value = ldbl - rdbl;
        } else if (SqlOperationType.MODULUS == operation) {
            value = ldbl % rdbl;
        } else if (SqlOperationType.MULTIPLY == operation) {
            value = ldbl * rdbl;
        } else if (SqlOperationType.DIVIDE == operation) {
            value = ldbl / rdbl;
        }

        return new SqlValue(Types.DOUBLE, value, null);
    }

    @Override
    public SqlValue evaluate() {
        if (isEvaluatable()) {
            return evaluate(operator, left.evaluate(), right.evaluate());
        }
        return SqlValue.getNullValueInstance();
    }

    /**
     * Get the left half of the operation.
     *
     * @return The left half of the operation.
     */
    public SqlExpression getLeft() {
        return left;
    }

    /**
     * Get the right half of the operation.
     *
     * @return The right half of the operation.
     */
    public SqlExpression getRight() {
        return right;
    }

    @Override
    public Object clone() {
        // The children are shared because no field can change after construction.
        return new SqlOperationExpression(operator, left, right);
    }

    @Override
    protected void copyFrom(SqlExpression expr) {
        // Nothing to do here! This object is immutable.
    }
}
