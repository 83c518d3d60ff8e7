/*
 * Adds nothing to RowValue; the constructor only passes the context on.
 */
package GarviTia;

/** A row of a subquery's result, which compares and hashes by its values. */
class ValueRow extends RowValue {
  ValueRow(ConnectionContext context) {
    super(context);
  }
}
