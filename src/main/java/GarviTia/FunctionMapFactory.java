/*
 * Builds a new case-insensitive map on each call, keyed by each function's getName, so a function
 * that takes its name from its information is filed under that derived name.
 */
package GarviTia;

import cdata.sql.IFunction;

import java.util.TreeMap;

/**
 * The catalogue of the SQL functions evaluated here, by name, ignoring case.
 */
final class FunctionMapFactory {
    private FunctionMapFactory() {
    }

    static TreeMap<String, IFunction> create() {
        TreeMap<String, IFunction> map = new TreeMap<String, IFunction>(String.CASE_INSENSITIVE_ORDER);
        IFunction[] functions = {
            new ContainsFunction(), new DateNameFunction(), new DayOfWeekFunction(), new EndsWithFunction(),
            new FormatFunction(), new IndexOfFunction(), new LastDayOfMonthFunction(), new LengthFunction2(),
            new LogFunction(), new ModFunction(), new PiFunction(), new RadiansFunction(), new ReverseFunction(),
            new RtrimFunction(), new SinFunction(), new WeekDateFunction()
        };
        for (IFunction function : functions) {
            // Two functions whose names differ only by case share a key, and the later one in the
            // array replaces the earlier.
            map.put(function.getName(), function);
        }
        return map;
    }
}
