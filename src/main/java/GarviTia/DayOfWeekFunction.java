package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class DayOfWeekFunction extends SqlFunction {
  public DayOfWeekFunction() {
    super("DAYOFWEEK", 4, 1, 1);
  }

  @Override
  public Object evaluate(cdata.sql.FunctionEvaluationContext context, Object[] params) throws Exception {
    checkArgumentCount(params);

    // Returns null for a null argument instead of converting it.
    if (isNull(params[0]))
      return null;

    RsbDateTime date = converter.getValueAsRSBDateTime(params[0], new RsbDateTime());

    // Adds one to the value from getDayOfWeek, so 0 becomes 1 and 6 becomes 7.
    return Integer.valueOf(date.getDayOfWeek() + 1);
  }
}
