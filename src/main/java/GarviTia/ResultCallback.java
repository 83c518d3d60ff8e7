/*
 * Callback that takes one Record at a time and may throw SqlException.
 */
package GarviTia;

public interface ResultCallback {
  void accept(Record record) throws SqlException;
}
