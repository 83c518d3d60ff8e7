/*
 * Implements the SCOPE_IDENTITY function, which checks its arguments and then returns whatever the
 * connection in the evaluation context holds as its last generated key.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * SCOPE_IDENTITY(): the key the last INSERT on the connection generated, null when none was.
 */
public class ScopeIdentityFunction extends FunctionBase {
    public ScopeIdentityFunction() {
        super("SCOPE_IDENTITY", -99, 0, 0);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        return context.getConnection().getLastGeneratedKey();
    }
}
