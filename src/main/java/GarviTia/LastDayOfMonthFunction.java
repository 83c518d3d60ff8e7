package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * LDMONTH returns the last day of the month of a date. It takes one or two parameters.
 */
public class LastDayOfMonthFunction extends FunctionBase
{
	
	public LastDayOfMonthFunction()
	{
		super("LDMONTH", 91, 1, 2);
	}


	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception
	{
		// Validate the parameters
		checkParameters(parameters);

		// Get the date/time value
		RsbDateTime rsbtime = values.getValueAsRSBDateTime(parameters[0], RsbDateTime.now());

		// Look for an optional offset
		if (parameters.length >= 2)
		{
			// Get the offset
			int value = values.getValueAsInt(parameters[1], 0);

			// Update with the value
			rsbtime.shift(value);
		}

		// Construct a new date/time with the year, month and number of days in the month of the date/time above
		RsbDateTime result = new RsbDateTime(rsbtime.getYear(), rsbtime.getMonth(), rsbtime.getDaysInMonth());

		// Return the result
		return result;
	}


}
