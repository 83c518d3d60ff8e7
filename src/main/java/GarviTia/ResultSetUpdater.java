package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlTable;

/**
 * Class that encapsulates shadowing of data in a result set.
 * As an application traverses a uni-directional result set, ResultSetUpdater allows it to keep a second copy of the data.
 * These values can then be updated and applied back to the data source.
 */
public class ResultSetUpdater {
	private RowCache rowCache;
	private RowBuffer insertRow;
	private int cursor;
	private IResultSet resultSet;
	private final ConnectionContext2 connection;
	private boolean onInsertRow;

	public ResultSetUpdater(ConnectionContext2 connection, IResultSet resultSet) {
		this.connection = connection;
		this.resultSet = resultSet;
		// -1 means the cursor is before the first row, so the first moveNext puts it on row 0.
		this.cursor = -1;
		this.onInsertRow = false;
	}

	/**
	 * Reset the ResultSetUpdater to its state upon creation.
	 */
	public void reset() {
		cursor = -1;
		rowCache = null;
		insertRow = null;
		onInsertRow = false;
		resultSet = null;
	}

	/**
	 * Moves the cursor to the next row of the result set.
	 */
	public void moveNext() {
		cursor++;
		// Only moving forward leaves the insert row; movePrevious and setRowIndex keep the
		// insert-row flag as it is.
		onInsertRow = false;
	}

	/**
	 * Moves the cursor to the previous row of the resultset.
	 */
	public void movePrevious() {
		cursor--;
	}

	/**
	 * Move the cursor to the given index.
	 * @param index The new cursor index.
	 */
	public void setRowIndex(int index) {
		cursor = index;
	}

	/**
	 * Moves the cursor to the insert row.
	 */
	public void moveToInsertRow() {
		onInsertRow = true;
		// While on the insert row the cursor is parked at -1, so row-cache lookups and stores use
		// index -1.
		cursor = -1;
	}
	
	/**
	 * Indicates whether the current cursor position is on the insert row.
	 * @return Whether the current cursor position is on the insert row.
	 */
	public boolean isOnInsertRow() {
		return onInsertRow;
	}

	/**
	 * Returns the index of the current row.  This row may not exist yet.
	 * @return The index of the current row.
	 */
	public int getRowIndex() {
		return cursor;
	}

	/**
	 * Checks the row cache for data in the current row index.
	 * @return Whether or not the current row is cached.
	 */
	public boolean hasCurrentRow() {
		// The cache is created lazily by storeRow, so a null cache means no row has been stored
		// yet.
		return rowCache != null && rowCache.containsRow(cursor);
	}

	/**
	 * Clears out a prepared insert row.
	 */
	public void clearInsertRow() {
		insertRow = null;
	}

	/**
	 * Sets a column value in the insert row.
	 * @param columnIndex The index of the column to set.
	 * @param value The new column value.
	 */
	public void setInsertValue(int columnIndex, Object value) {
		if (insertRow == null) {
			ColumnInfo[] columns = null;
			try {
				// A failed metadata read is ignored and gives a zero-slot buffer. Otherwise the
				// buffer has one slot per result column, e.g. 3 columns give 3 slots. It is sized
				// only on the first call and reused until clearInsertRow.
				columns = resultSet.getMetadata();
			} catch (Exception e) { }
			int size = 0;
			if (columns != null) {
				size = columns.length;
			}
			insertRow = new RowBuffer(null, new Object[size]);
		}

		insertRow.setValue(columnIndex, value);
	}

	/**
	 * Updates the current row in the source table.
	 * @param table The table containing the row to update.
	 */
	public void updateRow(SqlTable table) throws Exception {

		// Pending changes for the current row are kept in the insert-row buffer. With no pending
		// changes, or no table, nothing is executed.
		RowBuffer currentRow = getInsertRow();
		if (currentRow != null && table != null) {
			// Key values for the parameters come from the table's column catalog. The key
			// placeholders in the SQL come from the result set metadata, so both must flag the
			// same keys for the parameters to line up.
			ColumnInfo[] keyInfo = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
			String commandSql = buildUpdateSql(table.getName(), resultSet.getMetadata(), getInsertRow());
			StatementFactory commands = new StatementFactory();
			PreparedCommand command = commands.createCommand(connection, 1, commandSql);
			IResultSet rows = command.execute(buildUpdateParameters(currentRow, keyInfo, resultSet.getMetadata()));
			// The row is refreshed and its pending changes dropped only when at least one row was
			// affected. Otherwise the pending values stay in place.
			if (rows != null && rows.getRowsAffected() > 0) {
				refreshRow(table, currentRow);
				clearInsertRow();
			}
			try { if (rows != null) rows.close(); } catch (Exception e) { }
			try { if (command != null) command.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Refreshes the values of the current row using the given data source.
	 * @param table The table containing the row to refresh.
	 */
	public void refreshRow(SqlTable table, RowBuffer rowBuffer) throws Exception {
		if (null == table) {
			return;
		}
		// get the table's columns
		ColumnInfo[] keyInfo = connection.getColumns(table.getCatalog(), table.getSchema(), table.getName());
		ColumnInfo[] columnInfo = resultSet.getMetadata();
		String commandSql = buildSelectSql(table.getName(), columnInfo);
		StatementFactory commands = new StatementFactory();
		PreparedCommand command = commands.createCommand(this.connection, 1, commandSql);
		// Modified key values are preferred, so a row whose key was just changed is found under
		// its new key.
		IResultSet rows = command.execute(buildWhereParameters(rowBuffer, keyInfo, columnInfo));
		try {
			// If no row comes back, the row is dropped from the cache, so later reads fall through
			// to the underlying result set.
			if (rows.next()) {
				// Values are copied by position. buildSelectSql lists the columns in metadata
				// order, so column i of the query is metadata column i.
				int colLen = columnInfo == null ? 0 : columnInfo.length;
				Object[] values = new Object[colLen];
				for (int i = 0; i < colLen; i++) {
					values[i] = rows.getValue(i);
				}
		
				storeRow(values);
			}
			else {
				discardRow();
			}
		}
		finally {
			try { if (rows != null) rows.close(); } catch (Exception e) { }
			try { if (command != null) command.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Gets the current row that is cached.
	 * @return The current row that is cached.
	 */
	public RowBuffer getCurrentRow() {
		if (hasCurrentRow()) {
			return rowCache.getRow(cursor);
		}

		return null;
	}

	/*
	 * Returns a value from the current row.
	 * If the current row is not cached, the underlying ResultSet is queried.
	 * @param index The column index.
	 * @param format The requested value format.
	 * @return If the row is cached, the value from the cache, otherwise, the value from the underlying ResultSet.
	 */
	private Object getValue(int index, int format) {
		Object value = null;
		if (hasCurrentRow()) {
			RowBuffer currentRow = getCurrentRow();
			try {
				// A failure from either source is swallowed and the value reads as null.
				value = currentRow.getValue(index, format);
			}
			catch (Exception e) { }
		}
		else {
			try {
				value = resultSet.getValue(index, format);
			}
			catch (Exception e) { }
		}

		return value;
	}

	/**
	 * Caches one row's values.
	 * @param values The values of the current row.
 	 */
	private void storeRow(Object[] values) {
		if (rowCache == null) {
			rowCache = new RowCache();
		}

		// Rows are cached under the current cursor, so a refresh must run while the cursor is
		// still on that row.
		rowCache.putRow(cursor, values);
	}

	private void discardRow() {
		if (rowCache != null) {
			rowCache.removeRow(cursor);
		}
	}

	private RowBuffer getInsertRow() {
		return insertRow;
	}


	/*
	 * Builds the parameters of the UPDATE statement: first the modified column values, then the key values of the current row.
	 */
	private QueryParameterCollection buildUpdateParameters(RowBuffer modifiedRow, ColumnInfo[] keyInfo, ColumnInfo[] columns) throws Exception {
		QueryParameterCollection parameters = new QueryParameterCollection();
		int pNum = 1;

		// The parameter order must match buildUpdateSql: first the modified columns in column
		// order, then the keys. E.g. with columns 1 and 3 modified and one key, the SET clause
		// gets @1 and @2 and the key gets @3.
		for (int i = 0; i < columns.length; i++) {
			if (modifiedRow.isModified(i)) {
				Object value = modifiedRow.getValue(i, -99);
				parameters.add(new QueryParameter("@" + Integer.toString(pNum++), columns[i].getDataType(), value));
			}
		}

		ColumnInfo[] keyCols = new ColumnInfo[columns.length];
		Object[] keyValues = new Object[columns.length];
		for (int i = 0; i < keyInfo.length; i++) {
			ColumnInfo col = keyInfo[i];
			if (col.getIsKey()) {
				int colIdx = findColumnIndex(columns, col.getColumnName());
				// A key column missing from the result means the row cannot be identified in the
				// table.
				if (colIdx == -1) {
					throw ErrorMessages.createException("", ErrorMessages.getMessage("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
				}
				// Key values here come from the current row, not the modified buffer, so the WHERE
				// clause matches the row as it is stored even when a key is being changed.
				keyCols[colIdx] = col;
				keyValues[colIdx] = getValue(colIdx, -99);
			}
		}
		for (int i = 0; i < keyCols.length; i++) {
			if (keyCols[i] != null) {
				parameters.add(new QueryParameter("@" + Integer.toString(pNum++), keyCols[i].getDataType(), keyValues[i]));
			}
		}

		return parameters;
	}
	
	/*
	 * Builds the key parameters of the WHERE clause, preferring modified values over the current row's values.
	 */
	private QueryParameterCollection buildWhereParameters(RowBuffer modifiedRow, ColumnInfo[] keyInfo, ColumnInfo[] columns) throws Exception {
		QueryParameterCollection parameters = new QueryParameterCollection();
		Object value;
		int pNum = 1;

		ColumnInfo[] keyCols = new ColumnInfo[columns.length];
		Object[] keyValues = new Object[columns.length];
		for (int i = 0; i < keyInfo.length; i++) {
			ColumnInfo col = keyInfo[i];
			if (col.getIsKey()) {
				int colIdx = findColumnIndex(columns, col.getColumnName());
				if (colIdx == -1) {
					throw ErrorMessages.createException("", ErrorMessages.getMessage("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
				}
				if (modifiedRow != null && modifiedRow.isModified(colIdx)) {
					// we've modified this column!  use that value
					value = modifiedRow.getValue(colIdx, -99);
				}
				else {
					value = getValue(colIdx, -99);
				}
				keyCols[colIdx] = col;
				keyValues[colIdx] = value;
			}
		}
		for (int i = 0; i < keyCols.length; i++) {
			if (keyCols[i] != null) {
				parameters.add(new QueryParameter("@" + Integer.toString(pNum++), keyCols[i].getDataType(), keyValues[i] ));
			}
		}

		return parameters;
	}
	

	/**
	 * E.g. with key "id" and only "name" modified, this gives UPDATE t SET name = ? WHERE (id =
	 * ?), with identifiers quoted per getQuoteOptions.
	 */
	private static String buildUpdateSql(String table, ColumnInfo[] columns, RowBuffer modifiedRow) {
		RebuildOptions qualifiers = getQuoteOptions();
		StringBuilder columnPart = new StringBuilder();
		StringBuilder whereClause = new StringBuilder();

		for (int i = 0; i < columns.length; i++) {
			if (modifiedRow.isModified(i)) {
				if (columnPart.length() > 0) {
					columnPart.append(", ");
				}
				columnPart.append(qualifiers.quoteIdentifier(columns[i].getColumnName())).append(" = ").append("?");
			}
		}

		for (ColumnInfo info : columns) {
			if (info.getIsKey()) {
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				whereClause.append("(").append(qualifiers.quoteIdentifier(info.getColumnName())).append(" = ").append("?").append(")");
			}
		}

		StringBuilder sql = new StringBuilder();
	
		sql.append("UPDATE ").append(qualifiers.quoteIdentifier(table)).append(" SET ");
		sql.append(columnPart);
		sql.append(" WHERE ");
		sql.append(whereClause);
		

		return sql.toString();
	}
	
	private static String buildSelectSql(String table, ColumnInfo[] columns) {
		RebuildOptions qualifiers = getQuoteOptions();
		StringBuilder columnPart = new StringBuilder();
		StringBuilder whereClause = new StringBuilder();
		// Every result column is selected, in metadata order, which refreshRow relies on when
		// copying values.
		for (ColumnInfo info : columns) {
			if (columnPart.length() > 0) {
				columnPart.append(", ");
			}
			columnPart.append(qualifiers.quoteIdentifier(info.getColumnName()));
		}
		for (ColumnInfo info : columns) {
			if (info.getIsKey()) {
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				whereClause.append("(").append(qualifiers.quoteIdentifier(info.getColumnName())).append(" = ").append("?").append(")");
			}
		}
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append(columnPart);
		sql.append(" FROM ");
		sql.append(qualifiers.quoteIdentifier(table));
		sql.append(" WHERE ");
		sql.append(whereClause);
		

		return sql.toString();
	}
	

	private static int findColumnIndex(ColumnInfo[] columns, String columnName) {
		if (columns != null && columnName != null) {
			for (int i = 0; i < columns.length; i++) {
				String name = columns[i].getColumnName();
				// Names are matched ignoring case, and the first match wins.
				if (name != null && columnName.equalsIgnoreCase(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	private static RebuildOptions getQuoteOptions() {
		// Order of choice: explicit open and close quote settings, then a Dialect object's
		// options, then a dialect name built through SqlBuilder. If none applies, the SQLite
		// options are kept.
		RebuildOptions qualifiers = RebuildOptions.SQLite;
		String open = SettingsHolder.current.getConfigAsString(DbOptions.IdentifierOpenQuote, null);
		String close = SettingsHolder.current.getConfigAsString(DbOptions.IdentifierCloseQuote, null);
		if (open != null && close != null) {
			// The identifier is put in place of %s, between the configured quotes.
			qualifiers = new RebuildOptions(open + "%s" + close, "@", true, false, true, false, false);
		}
		else {
			try {
				Object obj = SettingsHolder.current.getConfigAsObject(DbOptions.Dialect);
				if (obj instanceof Dialect) {
					Dialect dialect = (Dialect)obj;
					if (dialect.getRebuildOptions() != null) {
						qualifiers = dialect.getRebuildOptions();
					}
				}
				else {
					if (obj != null) {
						String dialect = (String)obj;
						SqlBuilder builder = SqlBuilder.createBuilder(dialect);
						qualifiers = builder.getBuildOptions();
					}
				}
			}
			catch (Exception e) { }
		}

		return qualifiers;
	}
	

	
}
