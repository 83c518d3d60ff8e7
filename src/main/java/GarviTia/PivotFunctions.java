/*
 * Holds only a constant, and its single private constructor keeps the class from being
 * instantiated.
 */
package GarviTia;

/**
 * Names of the functions the engine writes into the queries it builds for PIVOT; like the other
 * pivot markers they never reach a source.
 */
public final class PivotFunctions {
  /** A pivot value paired with the aggregated value of its row. */
  public static final String KEY_VALUE = "_@@@KEY_VALUE@@@_";

  private PivotFunctions() {
  }
}
