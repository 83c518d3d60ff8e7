package GarviTia;

import cdata.sql.SqlTable;

/**
 * A data access whose tables live in memory and can be reached directly.
 */
public interface BulkTableSource {
  /** The table of that name, or null. */
  BulkTable getTable(SqlTable table) throws Exception;
}
