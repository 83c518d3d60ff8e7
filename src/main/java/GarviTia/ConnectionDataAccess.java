/*
 * Adds to IDataAccess a way to reach the MetadataProvider this layer serves.
 */
package GarviTia;

import cdata.sql.IDataAccess;

/** A layer of the data-access chain that knows the connection it serves: the engine (ExecModel). */
public interface ConnectionDataAccess extends IDataAccess {
  MetadataProvider getConnection();
}
