/*
 * Adds a provider's own columns to the LastResultInfo table.
 */
package GarviTia;

import cdata.sql.ColumnInfo;

/**
 * A provider's extra columns of the LastResultInfo table, after the five fixed ones.
 */
public interface BulkInfoSource {
  ColumnInfo[] getColumns();
}
