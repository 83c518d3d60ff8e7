/*
 * Gives COUNT_BIG by reusing CountFunction's evaluation and widening its result to Long.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * COUNT_BIG: COUNT with a BIGINT result.
 */
public class BigCountFunction extends CountFunction {
    public BigCountFunction(boolean aggregate) {
        // -5 is java.sql.Types.BIGINT, the declared result type.
        super("COUNT_BIG", -5, aggregate);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        // The cast expects the parent's result to be an Integer, which then becomes a Long of the
        // same value.
        return Long.valueOf((Integer) super.evaluate(context, args));
    }
}
