/*
 * Contract for formulas the engine evaluates; both methods take the context because the function
 * and the result type depend on the connection and metadata it supplies.
 */
package cdata.sql;

/**
 * A formula the engine evaluates itself: the function it calls and the type of its result, both
 * found through the evaluation context.
 */
public interface IFormula {
    ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception;

    IFunction getFunction(FormulaEvaluationContext context) throws Exception;
}
