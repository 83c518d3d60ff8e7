/*
 * Holds a table's catalog name, schema name and table name as public mutable fields.
 */
package cdata.sql;

public class SqlTableMeta {
	public String CatalogName;
	public String SchemaName;
	public String TableName;
}
