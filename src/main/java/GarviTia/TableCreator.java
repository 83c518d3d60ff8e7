/*
 * Runs DDL through TableBuilder on the ConnectionContext it was given. createTable passes the
 * destination's table options, or an empty string when includeTableOptions is off. ensureSchema
 * compares the wanted columns with the existing ones and sends one ALTER for each column that is
 * missing.
 */
package GarviTia;

import cdata.sql.AddColumnAction;
import cdata.sql.ColumnInfo;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlTable;

/**
 * Creates the tables of a destination and adds the columns a table lacks.
 */
public class TableCreator {
  private final ConnectionContext connection;

  public TableCreator(ConnectionContext connection) {
    this.connection = connection;
  }

  /** CREATE TABLE with the destination's table options where the options include them. */
  public void createTable(SqlTable table, ColumnInfo[] columns, WriteOptions options) throws Exception {
    TableBuilder.createTable(connection, table, columns, options.includeTableOptions ? connection.getTableOptions(false) : "", null, options);
  }

  /**
   * Adds each column the table's existing columns lack (matched by alias, else name), one ALTER
   * TABLE ... ADD COLUMN each, nullable.
   */
  public void ensureSchema(SqlTable table, ColumnInfo[] columns, ColumnInfo[] existing, WriteOptions options) throws Exception {
    for (ColumnInfo c : columns) {
      // A column counts as present when either its alias or its name is found under the options'
      // nameMatchMode, so a column already known under its alias is not added again.
      if (TableBuilder.indexOf(existing, c.getColumnAlias(), options.nameMatchMode) != -1 || TableBuilder.indexOf(existing, c.getColumnName(), options.nameMatchMode) != -1)
        continue;
      SqlColumnDefinition d = ColumnDefinitionFactory.create(c);
      // Forced nullable and non-key so the ALTER does not require values for rows already in the
      // table.
      d.IsNullable = true;
      d.IsKey = false;
      SqlCollection<SqlColumnDefinition> definitions = new SqlCollection<>();
      definitions.add(d);
      SqlAlterTableStatement alter = new SqlAlterTableStatement(false, new AddColumnAction(definitions, true, false));
      alter.setTable(table);
      // Each ALTER is sent on its own, so when one fails, the columns before it have already been
      // sent.
      TableBuilder.execute(connection, alter);
    }
  }
}
