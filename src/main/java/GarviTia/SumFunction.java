/*
 * Fixes the minimum argument count at one while subclasses choose name, return type and maximum
 * count; the constructor's flag is stored in aggregate.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * SUM. As an aggregate the query engine accumulates it; evaluated on one row it is its argument.
 * AVG, MIN, MAX and STRING_AGG share this.
 */
public class SumFunction extends FunctionBase {
    public SumFunction(boolean aggregate) {
        this("SUM", -99, 1, aggregate);
    }

    protected SumFunction(String name, int returnType, int maxArgs, boolean aggregate) {
        super(name, returnType, 1, maxArgs);
        this.aggregate = aggregate;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        // args[0] comes back after validateArgs, whatever its type.
        return args[0];
    }
}
