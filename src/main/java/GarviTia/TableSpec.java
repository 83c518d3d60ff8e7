/*
 * Mutable holder of catalog, schema and table names plus a column list; the constructor calls
 * reset, so every field starts as an empty string or a fresh list.
 */
package GarviTia;

import java.util.Vector;

class TableSpec
{
  private String catalog;
  private String schema;
  private String table;
  private Vector columns;

  public TableSpec()
  {
    reset();
  }

  public void reset()
  {
    catalog = "";
    schema = "";
    table = "";
    columns = new Vector();
  }

  public void setCatalog(String catalog)
  {
    this.catalog = catalog;
  }

  public void setSchema(String schema)
  {
    this.schema = schema;
  }

  public void setTable(String table)
  {
    this.table = table;
  }

  public void addColumn(ColumnRef cl)
  {
    columns.add(cl);
  }

}
