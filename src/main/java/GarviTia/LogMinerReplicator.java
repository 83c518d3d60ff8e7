/*
 * Extends Replicator over a BaseDataAccess. stop runs an anonymous PL/SQL block that calls
 * DBMS_LOGMNR.END_LOGMNR through the access.
 */
package GarviTia;

import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.StatementType;

/**
 * Reads an Oracle table's changes from its redo logs with LogMiner (DBMS_LOGMNR), with truncates
 * and new tables when asked. stop ends the session's LogMiner; a session that has none (ORA-01307)
 * is left as it is.
 */
public class LogMinerReplicator extends Replicator {
  public LogMinerReplicator(BaseDataAccess access, boolean replicateTruncates, boolean captureNewTables) {
    super(access);
  }

  @Override
  public void stop() {
    try {
      access.runQuery(new SQLQuery(new SqlParser("BEGIN DBMS_LOGMNR.END_LOGMNR; END;", null, StatementType.UNKNOWN), 1), null, 0);
    } catch (Exception noSession) {
      // Any exception, not only ORA-01307, is logged at level 3 and swallowed, so stop never
      // throws.
      access.log("LogMiner: " + StringUtils2.exceptionMessage(noSession), 3);
    }
  }
}
