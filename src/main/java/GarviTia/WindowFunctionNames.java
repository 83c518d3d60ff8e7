/*
 * Holds constants only, and the class cannot be instantiated. Some constant names differ from
 * their text: BOOL holds EVERY, COLLECT holds STRING_AGG and LONG_COUNT holds COUNT_BIG.
 */
package GarviTia;

/**
 * The SQL names of the aggregate and window functions the engine evaluates. VAR and STDEV are the
 * sample forms (divide by N - 1), VARP and STDEVP the population forms (divide by N). The
 * accumulator classes in WindowFunctionColumn keep their reversed names.
 */
public final class WindowFunctionNames {
    public static final String COUNT = "COUNT";
    public static final String LONG_COUNT = "COUNT_BIG";
    public static final String AVERAGE = "AVG";
    /**
     * For the values 1, 2 and 3 the mean is 2 and the squared deviations sum to 2. So VAR gives 2
     * / 2 = 1 and VARP gives 2 / 3, about 0.667; STDEV and STDEVP are their square roots, 1 and
     * about 0.816.
     */
    public static final String SAMPLE_VARIANCE = "VAR";
    public static final String POPULATION_VARIANCE = "VARP";
    public static final String SAMPLE_STD_DEV = "STDEV";
    public static final String POPULATION_STD_DEV = "STDEVP";
    public static final String MAX = "MAX";
    public static final String MIN = "MIN";
    public static final String SUM = "SUM";
    public static final String BOOL = "EVERY";
    public static final String COLLECT = "STRING_AGG";
    public static final String RANK = "RANK";
    public static final String ROW_NUMBER = "ROW_NUMBER";
    public static final String DENSE_RANK = "DENSE_RANK";
    public static final String NTILE = "NTILE";
    public static final String PERCENT_RANK = "PERCENT_RANK";

    private WindowFunctionNames() {
    }
}
