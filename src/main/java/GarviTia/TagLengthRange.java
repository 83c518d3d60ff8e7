/*
 * Holds immutable bounds and a step: for example, (32, 128, 32) describes 32, 64, 96 and 128. The
 * constructor stores the values as given.
 */
package GarviTia;

/**
 * The legal sizes in bits from min to max in steps of step.
 */
public class TagLengthRange {
  private final int min;
  private final int max;
  private final int step;

  public TagLengthRange(int min, int max, int step) {
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }

  public int getStep() {
    return step;
  }
}
