/*
 * Holds one mutable type string shared by the table and all its columns: resolveType ignores the
 * column name and returns whatever setType last stored, and precision is always -1.
 */
package GarviTia;

/**
 * The type information of one table: its type (TableMetadataRegistry's TYPE_ names, unknown until
 * set) and precision (-1, unknown). Its columns resolve to the table's type.
 */
public class TableMetadata {
  private String type = TableMetadataRegistry.TYPE_UNKNOWN;

  public TableMetadata(String name) {
    this(name, new MetadataSettings());
  }

  /**
   * Neither the name nor the settings is kept.
   */
  public TableMetadata(String name, MetadataSettings settings) {
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public int getPrecision() {
    return -1;
  }

  public String resolveType(String columnName) {
    return type;
  }
}
