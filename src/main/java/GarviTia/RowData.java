/*
 * Pairs a row's values with a name-to-position map, so a value is read as
 * values.get(columns.get(name)); both are held as given.
 */
package GarviTia;

import java.util.HashMap;
import java.util.Vector;

/**
 * The values of a row by column position, with the positions of its table's columns by name.
 * changed and original say whether and from what the row was changed; a system table's rows
 * never are, and nothing reads them.
 */
class RowData {
  final HashMap<String, Integer> columns;
  final Vector<?> values;

  RowData(boolean changed, HashMap<String, Integer> columns, Vector<?> values, Object original) {
    this.columns = columns;
    this.values = values;
  }
}
