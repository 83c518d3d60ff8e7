package GarviTia;

/**
 * The SQL names of the aggregate and window functions the engine evaluates. The variance
 * accumulators are named the reverse of SQL (the "population" one divides by N - 1), so VAR and
 * STDEV name the N - 1 ones and VARP and STDEVP the N ones.
 */
public final class WindowFunctionNames {
    public static final String COUNT = "COUNT";
    public static final String LONG_COUNT = "COUNT_BIG";
    public static final String AVERAGE = "AVG";
    public static final String POPULATION_VARIANCE = "VAR";
    public static final String VARIANCE = "VARP";
    public static final String STD_DEV = "STDEV";
    public static final String SAMPLE_STD_DEV = "STDEVP";
    public static final String MAX = "MAX";
    public static final String MIN = "MIN";
    public static final String SUM = "SUM";
    public static final String BOOL = "EVERY";
    public static final String COLLECT = "STRING_AGG";
    public static final String RANK = "RANK";
    public static final String ALTERNATE_RANK = "ROW_NUMBER";
    public static final String DENSE_RANK = "DENSE_RANK";
    public static final String NTILE = "NTILE";
    public static final String PERCENT = "PERCENT_RANK";

    private WindowFunctionNames() {
    }
}
