/*
 * Reads the rows of a bulk table through MemoryTableReader.
 */
package GarviTia;

/**
 * MemoryTableReader under the name the bulk rows use.
 */
public class BulkStreamReader extends MemoryTableReader {
  public BulkStreamReader(BulkTable table) {
    super(table);
  }
}
