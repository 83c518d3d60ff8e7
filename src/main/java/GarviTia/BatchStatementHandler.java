/*
 * Binds a batch to one parsed statement before its rows are staged.
 */
package GarviTia;

import cdata.sql.SqlParser;

/**
 * A batch that binds one statement: every row added afterwards is staged for that statement.
 */
public interface BatchStatementHandler {
  void initMemoryTable(SqlParser parser) throws Exception;
}
