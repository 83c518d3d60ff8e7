/*
 * Keeps a connection's in-memory tables in one map keyed by the lower-cased full name, so getTable
 * finds a table whatever the case of its name and can create it on demand. addRow and addKeyedRow
 * first grow the table's columns from the statement, then append one row.
 */
package GarviTia;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The in-memory tables of a connection, by full name ignoring case. BulkDataAccess is the same
 * store with its IDataAccess face; MemoryStore gives the connection's one instance.
 */
public class TempTableManager {
  /**
   * LinkedHashMap keeps the tables in the order they were first created.
   */
  private final Map<String, BulkTable> tables = new LinkedHashMap<String, BulkTable>();

  private static String keyOf(SqlTable table) {
    // Locale.ROOT keeps the lowering the same under every default locale.
    return table.getFullName().toLowerCase(Locale.ROOT);
  }

  /** The table of that name; with create, a missing one is made without columns, else null. */
  public MemoryTable getTable(SqlTable table, boolean create) {
    BulkTable found = tables.get(keyOf(table));
    if (found == null && create) {
      // The table itself takes the short name, while its map key is the full name.
      found = new BulkTable(table.getName());
      tables.put(keyOf(table), found);
    }
    return found;
  }

  public void dropTable(MemoryTable table) {
    // Removes by value, so a table can be dropped without its key; a table that is not held leaves
    // the map unchanged.
    tables.values().remove(table);
  }

  /**
   * Appends a row for the statement columns, adding the columns the table lacks after its own in
   * statement order. With layout 0 the values already stand at the table's column positions (the
   * added columns last); with layout 1 they are in statement order.
   */
  public void addRow(MemoryTable table, SqlCollection<SqlColumn> columns, Vector values, int layout) {
    addKeyedRow(table, columns, new ArrayList<String>(), values, layout);
  }

  /** Like addRow; the columns named in keys are added as key columns of the table. */
  public void addKeyedRow(MemoryTable table, SqlCollection<SqlColumn> columns, ArrayList<String> keys, Vector values, int layout) {
    for (SqlColumn column : columns) {
      table.addColumn(column.getColumnName(), StringUtils2.contains(keys.toArray(new String[keys.size()]), column.getColumnName()));
    }
    Vector row = values;
    // Example with layout 1: table columns (a, b), statement columns (b, c) and values [2, 3] add
    // c at index 2 and give the row [null, 2, 3]. Any layout but 1 stores values as given.
    if (layout == 1) {
      row = new Vector(table.getColumnCount());
      row.setSize(table.getColumnCount());
      for (int i = 0; i < columns.size(); i++) {
        row.set(table.getColumnIndex(columns.get(i).getColumnName()), values.get(i));
      }
    }
    table.setRows(row);
  }
}
