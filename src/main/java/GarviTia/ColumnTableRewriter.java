package GarviTia;

import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

/** 
 * This class can be used to replace table references in a system of columns with alternative tables.
 * It will replace the tables of all input columns with one supplied by the user.
 */
class ColumnTableRewriter 
		extends ColumnRewriter 
{
	/**
	 * The table whose alias is used for all columns by this rewriter.
	 */
	private SqlTable replacementTable;
	
	/**
	 * This constructor creates a rewriter that will use the given table alias to replace all aliases
	 * in columns. 
	 * @param replacementTable The table whose alias to use.
	 */
	protected ColumnTableRewriter(SqlTable replacementTable)
	{
		// A null replacement keeps each column's original table.
		this.replacementTable = replacementTable;
	}
	
	/**
	 * Creates a new column based on the abstract column passed in as an input parameter.
	 * @param column The column to be mapped to another column.
	 * @return A clone of the abstract column, with a table pointing at the alias.
	 * @exception Exception Thrown by instance creation. 
	 */
	@Override
	protected SqlColumn rewriteColumn(SqlGeneralColumn column) throws Exception
	{
   // default to using the existing table
		SqlTable table = column.getTable(); 
		// if a replacement table exists, use it, otherwise, use original table
		if (replacementTable != null) {
			// Only the alias is carried over, so rewritten columns refer to the replacement by its
			// alias alone.
			table = new SqlTable(replacementTable.getAlias());
		}
		
		SqlGeneralColumn newColumn;

		// A wildcard becomes a wildcard on the replacement table; there is no alias to keep.
		if (column instanceof SqlWildcardColumn) {
			return new SqlWildcardColumn(table);
		}
		
		// if the replaced column has an alias, we need to keep it
		if (column.hasAlias()) {
			newColumn = new SqlGeneralColumn(table, column.getColumnName(), column.getAlias());
		}
		else {
			newColumn = new SqlGeneralColumn(table, column.getColumnName());
		}

		return newColumn;
	}
}
