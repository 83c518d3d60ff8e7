/*
 * Implements the SQL FORMAT function. It tries to treat the value as a date first, then as a
 * number, and returns the value unchanged if neither formatting succeeds.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatFunction extends SqlFunction {
  public FormatFunction() {
    super("FORMAT", 12, 2, 3);
  }
  
  public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception {
    validateArguments(args);
    Object value = args[0];
    if(isNull(value)) return null;
    String outputFormat;
    String dateFormat = null;
    // With three arguments, the second is the pattern used to parse the input date and the third
    // is the output pattern. With two arguments, the second is the output pattern.
    if(args.length > 2) {
      dateFormat = converter.getValueAsString(args[1], null);
      outputFormat = converter.getValueAsString(args[2], null);
    }
    else {
      outputFormat = converter.getValueAsString(args[1], null);
    }
    // A string that fails to parse as a date falls through to the numeric attempt below.
    if(value instanceof String) {
      // try to parse a date
      try {
        RsbDateTime dt;
        if(dateFormat != null) dt = RsbDateTime.parse((String)value, dateFormat);
        else dt = RsbDateTime.parse((String)value);
        return dt.format(outputFormat);
      }
      catch(Exception e) {}
    }
    else if(value instanceof RsbDateTime) {
      return ((RsbDateTime)value).format(outputFormat);
    }
    String valueString = value.toString();
    try {
      // The value is parsed with the default-locale number format and then rendered with
      // outputFormat as a DecimalFormat pattern.
      Number n = NumberFormat.getNumberInstance().parse(valueString);
      return new DecimalFormat(outputFormat).format(n);
    }
    catch(Exception e) {}
    // If both the date and the number attempts fail, the original argument is returned as is.
    return value;
  }
}
