/*
 * Holds a row's data under the name it is found by.
 */
package GarviTia;

/** A row under the name it is found by ("" for a row of a system table, found by its values). */
class NamedRow {
  final RowData data;

  NamedRow(String name, RowData data) {
    this.data = data;
  }
}
