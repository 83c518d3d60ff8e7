package GarviTia;

import cdata.sql.IResultSet;
import cdata.sql.SqlCheckCacheStatement;

/**
 * PreparedCommand under the name its CHECKCACHE command extends: a CHECKCACHE statement is run by
 * a CheckCacheExecutor, which reads the source through the connection's data access; any other
 * statement goes to the data access as PreparedCommand sends it.
 */
public class BaseCommand extends PreparedCommand {
  @Override
  protected IResultSet executeInternal() throws Exception {
    if (parser.getStatement() instanceof SqlCheckCacheStatement)
      return new CheckCacheExecutor(context).execute(getDataAccess(), (SqlCheckCacheStatement) parser.getStatement());
    return super.executeInternal();
  }
}
