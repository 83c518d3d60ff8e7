/*
 * Row-wise COUNT: a function named COUNT with return type code 4; the protected constructor lets a
 * subclass supply another name and type.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * COUNT. As an aggregate the query engine accumulates it; evaluated on one row it counts the
 * argument when it is not null.
 */
public class CountFunction extends FunctionBase {
    public CountFunction(boolean aggregate) {
        this("COUNT", 4, aggregate);
    }

    protected CountFunction(String name, int returnType, boolean aggregate) {
        super(name, returnType, 0, 1);
        this.aggregate = aggregate;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        // With no argument, or a non-null one, the result is 1; only a null first argument gives
        // 0.
        return args.length > 0 && isNull(args[0]) ? 0 : 1;
    }
}
