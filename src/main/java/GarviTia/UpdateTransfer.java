/*
 * Replaces the insert of TempTableBase with a keyed UPDATE. buildInsertSql stores the key
 * positions in keys, and addBatchRow appends the key values after the row so they fill the WHERE
 * parameters. buildInsertSql must therefore run before any addBatchRow.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.ILogger;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * Updates the rows of the table by key (the duplicate rows of a write): UPDATE table SET each
 * mapped column WHERE the key columns (see TempTableBase.keyIndexes) equal the row's.
 */
class UpdateTransfer extends TempTableBase {
  private List<Integer> keys;

  public UpdateTransfer(ConnectionContext connection, ILogger logger, int mode) {
    super(connection, logger, mode);
  }

  @Override
  protected String buildInsertSql(SqlTable table, ColumnInfo[] columns, Integer[] mapping, WriteOptions options) throws Exception {
    ColumnInfo[] written = TableBuilder.mapColumns(columns, mapping);
    // Key positions index the mapped columns, so row values must arrive in that same order.
    keys = keyIndexes(written, options);
    if (keys.isEmpty())
      throw new SqlException("Cache", "Unable to update the rows of " + table.getFullName() + ": it has no key.");
    SqlCollection set = new SqlCollection();
    // Every mapped column is set, key columns included, each from its own parameter.
    for (ColumnInfo c : written)
      set.add(new SqlGeneralColumn(c.getColumnName(), new SqlValueExpression("@p")));
    SqlConditionNode where = null;
    for (int k : keys) {
      // Keys are chained left to right with AND: keys a, b and c give (a AND b) AND c.
      SqlCriteria match = new SqlCriteria(new SqlGeneralColumn(written[k].getColumnName()), ComparisonType.EQUAL, new SqlValueExpression("@p"));
      where = where == null ? match : new SqlCondition(where, SqlLogicalOperator.And, match);
    }
    SqlUpdateStatement update = new SqlUpdateStatement(null);
    update.setTable(table);
    update.setColumns(set);
    update.setCriteria(where);
    return connection.buildSql(update);
  }

  /** The values, then the key values again for the WHERE clause. */
  @Override
  protected void addBatchRow(PreparedStatement statement, Object[] values, int[] types) throws Exception {
    // Example: columns (id, name, qty) with key id give UPDATE t SET id=@p, name=@p, qty=@p WHERE
    // id=@p, so the values [7, x, 3] are bound as [7, x, 3, 7].
    Object[] bound = new Object[values.length + keys.size()];
    int[] boundTypes = new int[bound.length];
    System.arraycopy(values, 0, bound, 0, values.length);
    System.arraycopy(types, 0, boundTypes, 0, types.length);
    for (int i = 0; i < keys.size(); i++) {
      bound[values.length + i] = values[keys.get(i)];
      boundTypes[values.length + i] = types[keys.get(i)];
    }
    super.addBatchRow(statement, bound, boundTypes);
  }
}
