/*
 * Holds one document value, either a scalar or a list of nested DataValues, together with its
 * position in the array that holds it. Copies share the underlying data, so changing a copied list
 * changes every copy.
 */
package GarviTia;

import java.util.List;

/**
 * A value of a document: its data and kind. An Array's data is a List of DataValues; index is a
 * value's place in the array that holds it.
 */
public class DataValue {
  public enum Kind { Value, Array }

  protected Object data;
  protected Kind kind = Kind.Value;
  /**
   * -1 until the value is given a place in an array.
   */
  public int index = -1;

  public DataValue() {
  }

  public DataValue(Object data, Kind kind) {
    this.data = data;
    this.kind = kind;
  }

  /** The number of elements; 0 when the data is not a list. */
  public int size() {
    return data instanceof List ? ((List) data).size() : 0;
  }

  public DataValue getElement(int index) {
    // Meant for an Array only: for a Value, data is not a List and the cast throws.
    return (DataValue) ((List) data).get(index);
  }

  public DataValue copy() {
    DataValue v = new DataValue();
    v.copyFrom(this);
    return v;
  }

  /** Takes the other's data (shared, not copied), kind and index. */
  public void copyFrom(DataValue other) {
    data = other.data;
    kind = other.kind;
    index = other.index;
  }
}
