/*
 * Declares the one operation a replicator offers; TempTableBase.setOwner takes an implementation
 * of it.
 */
package GarviTia;

import cdata.sql.IResultSet;
import cdata.sql.SqlTable;

/** Writes the rows of a source result into a destination table (a CACHE statement's cache table). */
public interface TableReplicator {
  WriteResult replicateRows(IResultSet rows, SqlTable table, WriteOptions options) throws Exception;
}
