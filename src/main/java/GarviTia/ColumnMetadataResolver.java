/*
 * Finds the stored metadata for a query column, first by lowercased table name and then by alias
 * or column name, and returns null when either lookup fails.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;

class ColumnMetadataResolver extends MetadataResolverBase
{
  private String tableName;
  private Hashtable<String, TableMetadata2> tableMetadata;
  
  public ColumnMetadataResolver(final MetadataProvider metadataProvider, final SqlStatement sqlStatement, final SqlTable sqlTable, final Hashtable<String, TableMetadata2> tableMetadata) {
    super(metadataProvider, sqlStatement, null);
    // Names are lowercased here and at lookup, so keys in the metadata map must be lowercase to
    // match.
    this.tableName = (sqlTable != null) ? sqlTable.getValidName().toLowerCase() : null;
    this.tableMetadata = tableMetadata;
  }
  
  @Override
  public ColumnInfo getMetadata(final SqlColumn sqlColumn) throws Exception {
    String tableName = this.tableName;
    SqlTable table = sqlColumn.getTable();
    if (table != null) {
      tableName = table.getValidName().toLowerCase();
    }
    if (!StringUtils2.isNullOrEmpty(tableName) && this.tableMetadata.containsKey(tableName)) {
      final TableMetadata2 tm = this.tableMetadata.get(tableName);
      int n;
      // An aliased column is matched only by its alias, never by its underlying column name.
      if (sqlColumn.hasAlias()) {
        n = tm.findColumn(null, sqlColumn.getAlias());
      }
      else {
        n = tm.findColumn(sqlColumn.getColumnName(), null);
      }
      if (n > -1) {
        return tm.getColumn(n);
      }
    }
    return null;
  }
}
