/*
 * clone copies the selects into a new UnionSliceStatement, so the copy keeps this type.
 */
package GarviTia;

/** Slices that each give some of the table's rows: the rows of all of them, one after another. */
public class UnionSliceStatement extends SliceStatement {
  @Override
  public Object clone() {
    return copySelects(new UnionSliceStatement());
  }
}
