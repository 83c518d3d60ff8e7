/*
 * One static switch, false until some code sets it.
 */
package GarviTia;

/** Whether NormalizationPipeline prints the statement before and after each step. */
final class Debugging {
  static boolean enabled;
}
