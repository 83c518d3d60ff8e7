/*
 * Takes the insert statement the base class builds and, when the written columns include a key,
 * appends a conflict clause to it. The key columns form the conflict target, and every other
 * column is set from the excluded row.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;
import java.util.ArrayList;
import java.util.List;

/**
 * Inserts the rows, updating those whose key the table has (INSERT ... ON CONFLICT (key) DO UPDATE,
 * as SQLite and PostgreSQL write it); a table without a key (see TempTableBase.keyIndexes) gets
 * plain inserts.
 */
class UpsertTransfer extends TempTableBase {
  public UpsertTransfer(ConnectionContext connection, ILogger logger, int mode) {
    super(connection, logger, mode);
  }

  @Override
  protected String buildInsertSql(SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    String insert = super.buildInsertSql(table, columns, mapping, options);
    // Positions in this array are what keyIndexes returns and what the loop below tests with
    // contains.
    ColumnInfo[] written = TableBuilder.mapColumns(columns, mapping);
    List<Integer> keys = keyIndexes(written, options);
    if (keys.isEmpty())
      return insert;
    SqlBuilder builder = SqlBuilder.createBuilder(connection.driver.getDialect());
    List<String> key = new ArrayList<>(), set = new ArrayList<>();
    for (int i = 0; i < written.length; i++) {
      String name = builder.buildExpr(new SqlGeneralColumn(written[i].getColumnName()));
      if (keys.contains(i))
        key.add(name);
      else
        set.add(name + " = excluded." + name);
    }
    // With columns id and name and key id, the tail reads ON CONFLICT (id) DO UPDATE SET name =
    // excluded.name, with names as the dialect writes them. When every column is a key, nothing is
    // left to set, so it ends in DO NOTHING.
    return insert + " ON CONFLICT (" + String.join(", ", key) + ") DO " + (set.isEmpty() ? "NOTHING" : "UPDATE SET " + String.join(", ", set));
  }
}
