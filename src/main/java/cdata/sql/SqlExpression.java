/*
 * Base of every expression node. It supplies the constant-folding defaults (not evaluatable, NULL
 * value) and the null-tolerant copy helpers that node classes use to deep-copy their children
 * through clone.
 */
package cdata.sql;

/** Root of every expression node: literals, parameters, columns, operations and conditions. */
public abstract class SqlExpression implements ISqlCloneable, ISqlElement {

    /** Whether evaluate() can compute the value without a row. */
    public boolean isEvaluatable() {
        return false;
    }

    /** The constant value of the expression; NULL when it cannot be computed. */
    public SqlValue evaluate() {
        return SqlValue.getNullValueInstance();
    }

    @Override
    public abstract Object clone();

    /** Copies the fields of another expression of the same kind into this one. */
    protected void copyFrom(SqlExpression other) {
    }

    /**
     * Returns null for a null item; otherwise it returns the item's clone cast back to the item's
     * own type.
     */
    static <T extends ISqlCloneable> T copy(T item) {
        return item == null ? null : (T) item.clone();
    }

    static SqlExpression[] copy(SqlExpression[] items) {
        if (items == null)
            return null;
        SqlExpression[] result = new SqlExpression[items.length];
        // Each element goes through copy, so null entries stay null instead of failing.
        for (int i = 0; i < items.length; i++)
            result[i] = copy(items[i]);
        return result;
    }
}
