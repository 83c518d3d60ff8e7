/*
 * COUNT takes its value from WindowFunctionNames so the two always agree.
 */
package GarviTia;

/** Names of SQL functions the engine treats specially. */
public final class FunctionNames {
  public static final String COUNT = WindowFunctionNames.COUNT;

  private FunctionNames() {
  }
}
