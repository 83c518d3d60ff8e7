/*
 * rowCount starts at 0; nothing here changes it.
 */
package GarviTia;

/**
 * The outcome of one write into a destination table. TransferResult is another name of it.
 */
public class WriteResult {
  public int rowCount;
}
