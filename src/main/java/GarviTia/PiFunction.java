/*
 * Registers PI with the SQL function base class; evaluation runs validateArguments on the
 * parameters and then returns Math.PI as a double.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class PiFunction extends SqlFunction
{
    public PiFunction()
	{
		super("PI", 8, 0, 0);
	}
    
    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] parameters)
        throws Exception
    {
        validateArguments(parameters);
        return Math.PI;
    }
}
