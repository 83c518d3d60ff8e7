/*
 * Implements the EXPR function: evaluated locally, it validates its single argument and returns it
 * unchanged. The constructor's flag is stored in serverSide on the base.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * EXPR: an expression kept whole for the data source; evaluated here it is its one argument.
 */
public class ExprFunction extends FunctionBase {
    public ExprFunction(boolean serverSide) {
        super("EXPR", -99, 1, 1);
        this.serverSide = serverSide;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        return args[0];
    }
}
