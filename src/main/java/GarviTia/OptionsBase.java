/*
 * Holds the fixed kind number of an options set for subclasses to read.
 */
package GarviTia;

/**
 * A set of options of one kind.
 */
public abstract class OptionsBase {
  protected final int kind;

  protected OptionsBase(int kind) {
    this.kind = kind;
  }
}
