package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class ModFunction extends SqlFunction {
  public static final String MOD_NAME = "MOD";
  
  public ModFunction() {
    super(MOD_NAME, -99, 2, 2);
  }

  @Override
  public Object evaluate(cdata.sql.FunctionEvaluationContext context, Object[] params)
      throws Exception
  {
    checkArgumentCount(params);

    if ((isNull(params[0])) || (isNull(params[1])))
    {
      return null;
    }
    // Type precedence is Double, then Float, then Long, then Short, then int; e.g. an Integer and
    // a Double give a Double result.
    if ((params[0] instanceof Double) || (params[1] instanceof Double))
    {
      // Floating remainder keeps the sign of the dividend, e.g. 7.5 % 2 = 1.5; a zero divisor
      // gives NaN.
      return Double.valueOf(converter.getValueAsDouble(params[0], 0.0D) % 
        converter.getValueAsDouble(params[1], 0.0D));
    }
    if ((params[0] instanceof Float) || (params[1] instanceof Float))
    {
      return Float.valueOf(converter.getValueAsFloat(params[0], 0.0F) % 
        converter.getValueAsFloat(params[1], 0.0F));
    }
    if ((params[0] instanceof Long) || (params[1] instanceof Long))
    {
      // Integer remainder with a zero divisor throws ArithmeticException; -7 % 3 gives -1.
      return Long.valueOf(converter.getValueAsLong(params[0], 0L) % 
        converter.getValueAsLong(params[1], 0L));
    }
    if ((params[0] instanceof Short) || (params[1] instanceof Short))
    {
      // Short operands are widened, so the result is an Integer.
      return Integer.valueOf(converter.getValueAsShort(params[0], (short)0) % 
        converter.getValueAsShort(params[1], (short)0));
    }
    return Integer.valueOf(converter.getValueAsInt(params[0], 0) % 
      converter.getValueAsInt(params[1], 0));
  }
}
