/*
 * Keeps option overrides for one query over a connection's options; lookups check the overrides
 * first.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.SqlTable;

import java.util.EnumMap;
import java.util.Map;

/** The options one query runs with: those set for the query, else the connection's. */
public class QueryMetadata {
  private final MetadataProvider connection;
  private final Map<DbOptions, String> options = new EnumMap<>(DbOptions.class);

  /** The query's table and columns are not kept: nothing reads them back. */
  public QueryMetadata(MetadataProvider connection, SqlTable table, ColumnInfo[] columns) {
    this.connection = connection;
  }

  public void setOption(DbOptions option, String value) {
    options.put(option, value);
  }

  public String getStringOption(DbOptions option, String defaultValue) {
    // The check uses containsKey, not a null test: an option set here to null returns null rather
    // than the connection's value.
    return options.containsKey(option) ? options.get(option) : connection.getStringOption(option, defaultValue);
  }
}
