/*
 * Keeps a fixed list of capability names and hands callers a copy of it.
 */
package GarviTia;

/** The names of the parts of SQL a source may support, as SqlCapabilityEvaluation reads them. */
public final class CapabilityList {
  private static final String[] NAMES = {
    "aggs", "count", "avg", "max", "min", "sum", "countdistinct", "stdev", "stdevp", "var", "varp",
    "joins", "outerjoins", "leftjoins", "rightjoins", "fulljoins", "innerjoins", "crossjoins", "natualjoins", "commajoins",
    "subqueries", "having", "orderby", "groupby", "limit", "offset"
  };

  private CapabilityList() {
  }

  public static String[] getNames() {
    // Returning a clone on every call means no caller can change the shared private array.
    return NAMES.clone();
  }
}
