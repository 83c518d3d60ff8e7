/*
 * Implements the LDWEEK SQL function: it moves a date to day number 6 of its week, can shift that
 * by whole weeks, and returns the date alone.
 */
package GarviTia;

import cdata.sql.FunctionEvaluationContext;

public class WeekDateFunction extends SqlFunction {
    public WeekDateFunction() {
        super("LDWEEK", 91, 1, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        this.validateArguments(args);
        RsbDateTime date = ValueConverter.getValueAsRSBDateTime(args[0], RsbDateTime.now());
        // Adds 6 minus the day number: a date at day 2 moves forward 4 days to day 6, and one
        // already at day 6 stays put.
        date.addDays(7 - (date.getDayOfWeek() + 1));
        if (args.length >= 2) {
            // The second argument counts weeks; for example, 2 adds 14 days.
            date.addDays(ValueConverter.getValueAsInt(args[1], 0) * 7);
        }

        // Rebuilt from year, month and day, so any time of day is dropped.
        return new RsbDateTime(date.getYear(), date.getMonth(), date.getDay());
    }
}
