/*
 * LEN formatter that checks there is exactly one parameter and delegates the character count to a
 * shared LengthHelper.
 */
package GarviTia;

public class LengthFunction2
  extends FunctionBase
  implements Formatter
{
  /**
   * One static helper instance serves every LengthFunction2 object.
   */
  private static final LengthHelper stringLengthHelper = new LengthHelper();
  
  public String getDescription()
  {
    return "<rsb:info title='LEN(string_expression)' desc='Returns the number of characters of the specified string expression.'><ns prefix=SqlString         name=http://www.rssbus.com/formatters/string /><input name='string_expression' desc='The string expression.' req='true'/><output desc='The number of characters of the specified string expression.' xs:type='int'/></rsb:info>";
  }
  
  public String evaluate(String[] params)
    throws SqlException
  {
    // Zero or two or more parameters raise an error before the helper is called.
    if (params.length != 1) {
      throw ExceptionFactory2.create(StringUtils2.getName(this), "You must set one parameter.", new Object[0]);
    }
    // The string is passed as the helper's value with an empty argument array.
    return stringLengthHelper.evaluate(params[0], new String[0]);
  }
}
