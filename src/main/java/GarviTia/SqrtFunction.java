/*
 * Formatter that returns the square root of the attribute text: describe supplies its help markup,
 * and evaluate parses the expression as a double with 0.0 passed as parseDouble's default, takes
 * Math.sqrt and formats the result, ignoring parameters.
 */
package GarviTia;

public class SqrtFunction extends FormatterBase
	implements FunctionDefinition
{
    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtils2.formatterName(this) + "()]' desc='Returns the square root of the numeric attribute value.'>" +
                        "<ns prefix=Math             name=http://www.formatters.example/math />" + 
                        "<output desc='The square root of the attribute value.'/></rsb:info>";
    } 
    
    @Override
    public String evaluate(String expression, String[] parameters)
    	throws SqlException
    {
        return StringUtils2.format(Math.sqrt(StringUtils2.parseDouble(expression, 0.0)));
    }
}
