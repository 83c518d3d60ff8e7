/*
 * Gives a memory table the bulk-row name and an indexOf alias of getColumnIndex.
 */
package GarviTia;

/**
 * MemoryTable under the name the bulk rows use.
 */
public class BulkTable extends MemoryTable {
  public BulkTable(String name) {
    super(name);
  }

  public int indexOf(String columnName) {
    return getColumnIndex(columnName);
  }
}
