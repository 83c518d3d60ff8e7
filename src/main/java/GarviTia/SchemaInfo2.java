/*
 * Holds a metadata object's name and schema, an ordered list of column definitions read by index,
 * and a separate name table read through HashtableUtils.lookup. Name and schema start empty rather
 * than null. setColumns and setColumnsByName replace the two collections independently, so nothing
 * here keeps them consistent with each other.
 */
package GarviTia;

import java.util.Hashtable;
import java.util.Vector;

class SchemaInfo2 extends MetadataObject {
  private String name = "";
  private String schema = "";
  private Vector columns = new Vector();
  /**
   * Null until setColumnsByName is called.
   */
  private Hashtable columnsByName;

  public String getName() {
    return this.name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public String getSchema() {
    return this.schema;
  }
  public void setSchema( String schema ) {
    this.schema = schema;
  }

  public ColumnDefinition getColumn( int i ) {
    // Items are cast to ColumnDefinition; an index outside the list makes Vector.get throw.
    return (ColumnDefinition)this.columns.get( i );
  }

  public int getColumnCount() {
    return this.columns.size();
  }

  public void setColumns( Vector columns ) {
    this.columns = columns;
  }

  public void setColumnsByName( Hashtable columnsByName ) {
    this.columnsByName = columnsByName;
  }

  public ColumnReference getColumnByName( String name ) {
    // Items found by name are cast to ColumnReference, a different type from the one getColumn
    // returns.
    return (ColumnReference)HashtableUtils.lookup(this.columnsByName, name);
  }
}
