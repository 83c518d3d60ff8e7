package GarviTia;

public class SinFunction
  extends FunctionBase
  implements Formatter
{
  @Override
  public String getDocumentation()
  {
    return "<rsb:info title='SIN ( float_expression )' desc='Returns the trigonometric sine of the angle in radians.'><ns prefix=SqlMath        name=http://www.formatters.example/formatters/string /><input name='float_expression' desc='The float expression specifying the angle in radians.' required='true' /><output desc='The trigonometric sine.' xs:type='double'/></rsb:info>";
  }
  
  @Override
  public String evaluateSin(String[] params)
    throws SqlException
  {
    // Exactly one parameter is required; any other count throws.
    if (params.length != 1) {
      throw ExceptionFactory2.create("SIN", "You must set one parameter.", new Object[0]);
    }
    double[] val = new double[1];
    // tryParseDouble writes into val[0]; if reportInvalidNumber returns, val[0] is still 0.0 and
    // the result is "0.0".
    if (!NumberParser.tryParseDouble(params[0], val)) {
      NumberParser.reportInvalidNumber("SIN", params[0]);
    }
    // The angle is in radians, e.g. 0 gives 0.0.
    return String.valueOf(Math.sin(val[0]));
  }
}
