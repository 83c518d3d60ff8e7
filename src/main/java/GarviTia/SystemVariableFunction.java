/*
 * Reads a JVM system property named by its one argument.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * SYSTEM_VARIABLE(name): the Java system property of that name, null when it is not set.
 */
public class SystemVariableFunction extends FunctionBase {
    public SystemVariableFunction() {
        super("SYSTEM_VARIABLE", 12, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        validateArgs(args);
        // The null check comes first because System.getProperty rejects a null key.
        return isNull(args[0]) ? null : System.getProperty(ValueConverter.getValueAsString(args[0], null));
    }
}
