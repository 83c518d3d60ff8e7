/*
 * Contract every named SQL function implements. It reports its name, its return type, and whether
 * it aggregates or runs at the source, and it computes its value from the given arguments.
 */
package cdata.sql;

/**
 * A SQL function the engine knows by name. The return type is a java.sql.Types code, -99 when it
 * depends on the arguments.
 */
public interface IFunction {
    String getName();

    int getReturnDataType();

    /**
     * Whether the source can run the function itself.
     */
    boolean isServerSideFunction();

    boolean isAggregateFunction();

    Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception;
}
