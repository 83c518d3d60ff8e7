/*
 * SQL REVERSE function. It requires exactly one argument, otherwise it throws, and returns null
 * for a null input. Characters are reversed through StringBuffer, so "abc" becomes "cba", and
 * surrogate pairs stay intact.
 */
package GarviTia;

public class ReverseFunction extends StringFunction implements FunctionDefinition
{
	
	@Override
	public String getDescription()
	{
		return "<rsb:info title='REVERSE ( string_expression )' desc='Returns the reverse order of the string expression.'>" +
				"<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
				"<input name='string_expression' desc='The string.' required='true' />" +
				"<output desc='The reversed string.'/></rsb:info>";
	}


	@Override
	public String evaluate(String[] params) throws SqlException
	{
		if (params.length != 1)
			throw ExceptionFactory2.create("reverse", "You must set one parameter.");
		
		if (params[0] == null)
			return null;
		
		return new StringBuffer(params[0]).reverse().toString();
	}

}
