/*
 * Carries only metadata: both constructors mark it server-side, which lets FunctionNormalizer
 * leave calls to it in the query, and evaluate always throws. The four-argument constructor makes
 * a non-aggregate function.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * A function the data source evaluates: it carries the name, type and arguments for the query
 * sent down and cannot be evaluated here.
 */
public class GenericFunction extends FunctionBase {
    public GenericFunction(String name, int returnType, int minArgs, int maxArgs) {
        this(name, returnType, minArgs, maxArgs, false);
    }

    public GenericFunction(String name, int returnType, int minArgs, int maxArgs, boolean aggregate) {
        super(name, returnType, minArgs, maxArgs);
        this.serverSide = true;
        this.aggregate = aggregate;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        throw new SqlException(getName(), "The function " + getName() + " must be evaluated by the data source.");
    }
}
