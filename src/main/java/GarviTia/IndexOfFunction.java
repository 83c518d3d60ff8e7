package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class IndexOfFunction extends SqlFunction {
  private static final StringFunctions stringFunctions = new StringFunctions();

  public IndexOfFunction() {
    // INDEXOF takes a string to search and a search string, plus an optional third argument.
    super("INDEXOF", 4, 2, 3);
  }

  @Override
  public Object evaluate(cdata.sql.FunctionEvaluationContext context, Object[] params) throws Exception {
    checkArgumentCount(params);
    
    // Only the first two arguments are checked for null.
    if (isNull(params[0]) || isNull(params[1]))
      return null;

    String result;
    // With two arguments, only the search string is passed; a third is passed as a second array
    // element.
    if(params.length == 2) {
      result = stringFunctions.indexOf(converter.getValueAsString(params[0], null), new String[]{converter.getValueAsString(params[1], null)});
    }
    else{
      result = stringFunctions.indexOf(converter.getValueAsString(params[0], null), new String[]{converter.getValueAsString(params[1], null), converter.getValueAsString(params[2], null)});
    }
    // The string result is converted to an int, with -1 as the fallback.
    return Integer.valueOf(converter.getValueAsInt(result, -1));
  }
}
