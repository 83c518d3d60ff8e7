/*
 * Pairs a key object with a value object, plus a size that is set separately after construction.
 */
package GarviTia;

public class KeyValuePair {
  protected Object key;
  protected Object value;
  protected int size;

  public KeyValuePair(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public void setSize(int size) {
    this.size = size;
  }
}
