/*
 * Provides two identity marker objects for WHERE and GROUP BY clauses the source runs only in
 * part.
 */
package GarviTia;

/**
 * Markers among a query's unsupported elements for a clause the source runs only in part: the
 * engine evaluates the clause again over the rows the source gives.
 */
public final class PartialClauses {
  /**
   * Plain Objects compared by reference, so no other object can equal them.
   */
  public static final Object WHERE_PARTIAL = new Object();
  public static final Object GROUP_BY_PARTIAL = new Object();

  private PartialClauses() {
  }
}
