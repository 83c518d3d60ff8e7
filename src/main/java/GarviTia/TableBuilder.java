package GarviTia;

import cdata.sql.IDataAccess;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

/**
 * Table helpers over any data access. TableChecks and TempTableSupport are other names of this
 * class.
 */
public class TableBuilder {
  /** Whether the data access knows a table of that name. */
  public static boolean tableExists(IDataAccess dataAccess, SqlTable table) throws Exception {
    TableInfo[] tables = dataAccess.getTables(table.getCatalog(), table.getSchema(), table.getName(), null);
    return tables != null && tables.length > 0;
  }
}
