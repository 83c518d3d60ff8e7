/*
 * Caches TableMetadata per table name in a Hashtable, with a list of names beside it. getType and
 * getPrecision return TYPE_UNKNOWN and -1 for an absent table without creating an entry.
 * resolveType creates, stores and lists a missing table built with the registry's settings.
 * setType also creates a missing entry but uses the one-argument constructor and does not add the
 * name to tableNames; within this class only resolveType appends names. Keys are case-sensitive,
 * and Hashtable rejects null keys.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Registry of table metadata, keyed by table name.
 */
public class TableMetadataRegistry {
  public static final String TYPE_STRING = "string";
  public static final String TYPE_BOOLEAN = "boolean";
  public static final String TYPE_INTEGER = "integer";
  public static final String TYPE_LONG = "long";
  public static final String TYPE_DOUBLE = "double";
  public static final String TYPE_TIME = "time";
  public static final String TYPE_DECIMAL = "decimal";
  public static final String TYPE_DATE = "date";
  public static final String TYPE_DATETIME = "datetime";
  public static final String TYPE_CURRENCY = "currency";
  public static final String TYPE_UNKNOWN = "unknown";

  /** The cached tables */
  private Hashtable<String, TableMetadata> tables = new Hashtable<String, TableMetadata>();
  /** ArrayList of table names **/
  private ArrayList<String> tableNames = new ArrayList<String>();
  private MetadataSettings settings;

  public TableMetadataRegistry() {
    this(new MetadataSettings());
  }

  public TableMetadataRegistry(MetadataSettings settings) {
    this.settings = settings;
  }

  /**
   * Returns the live map, not a copy; caller changes affect the registry.
   */
  public Hashtable<String, TableMetadata> getTables() {
    return tables;
  }

  public ArrayList<String> getTableNames() {
    return tableNames;
  }

  public boolean hasTable(String tableName) {
    return tables.containsKey(tableName);
  }

  public String getType(String tableName) {
    if (tables.containsKey(tableName)) {
      return tables.get(tableName).getType();
    }
    return TYPE_UNKNOWN;
  }

  public int getPrecision(String tableName) {
    if (tables.containsKey(tableName)) {
      return tables.get(tableName).getPrecision();
    }
    return -1;
  }

  public String resolveType(String tableName, String columnName) {
    if (tables.containsKey(tableName)) {
      return tables.get(tableName).resolveType(columnName);
    }

    // A missing table is created and kept, so later calls for the same name reuse this entry.
    TableMetadata whenAbsent = new TableMetadata(tableName, settings);
    String type = whenAbsent.resolveType(columnName);
    tables.put(tableName, whenAbsent);
    tableNames.add(tableName);
    return type;
  }

  public void setType(String tableName, String type) {
    if (tables.containsKey(tableName)) {
      tables.get(tableName).setType(type);
    }
    else {
      // Unlike resolveType, this entry is built without the registry's settings and is not listed
      // in tableNames.
      TableMetadata whenAbsent = new TableMetadata(tableName);
      whenAbsent.setType(type);
      tables.put(tableName, whenAbsent);
    }
  }
}
