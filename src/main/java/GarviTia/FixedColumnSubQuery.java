/*
 * Subquery result kind that accepts only result sets with a fixed column count and collects their
 * rows into a ValueMap. It can turn the collected rows back into lists of SQL literal expressions.
 * copyWith carries the column count into every copy, and describe is not supported.
 */
package GarviTia;

import cdata.sql.IResultSet;
import cdata.sql.SqlExpression;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

class FixedColumnSubQuery extends SubQueryBase {
	private int columnCount;

	FixedColumnSubQuery(SqlSubQueryExpression exp, String causeColumn, QueryNode parent, boolean nonCacheColumns,
			ExecModelContract driver, ConnectionContext connection, int columnCount) {
		super(exp, causeColumn, parent, nonCacheColumns, driver, connection);
		this.columnCount = columnCount;
	}

	@Override
	protected SubQueryResult copyWith(SqlSubQueryExpression exp, String causeColumn, QueryNode parent,
			boolean nonCacheColumns, ExecModelContract driver, ConnectionContext connection) {
		return new FixedColumnSubQuery(exp, causeColumn, parent, nonCacheColumns, driver, connection, this.columnCount);
	}

	@Override
	protected boolean matches(IResultSet rs) throws Exception {
		// A result set matches only when its column count equals the count given at construction;
		// for example, a count of 2 rejects a three-column result.
		return (rs.getColumnCount() == this.columnCount);
	}

	@Override
	protected RowValueItem toValue(IResultSet rs) throws Exception {
		ValueMap vm = new ValueMap(connection());
		vm.fill(rs, connection());
		return vm;
	}

	@Override
	protected String describe() throws Exception {
		throw new MergeUnsupportedException("Method not supported");
	}

	@Override
	protected List<List<SqlExpression>> buildRows() throws Exception {
		List<List<SqlExpression>> rows = new ArrayList<>();
		ValueMap vm = (ValueMap) result();
		// An empty result map yields null rather than an empty list of rows.
		if (vm.size() == 0)
			return null;
		// Each key of the result map must be a ValueRow; its items become one row of literals in
		// iteration order.
		for (RowValueItem setItem : vm.keySet()) {
			ValueRow v = (ValueRow) setItem;
			List<SqlExpression> row = new ArrayList<>();
			for (RowValueItem val : v) {
				if (val.isNull()) {
					row.add(new SqlValueExpression(new SqlValue(SqlValueType.NULL, "NULL")));
				} else {
					// Non-null values are formatted by the connection's formatter and always
					// emitted as string literals, whatever their original type.
					String s = connection().getFormatter(false).format(val.getValue());
					row.add(new SqlValueExpression(new SqlValue(SqlValueType.STRING, s)));
				}
			}
			rows.add(row);
		}
		return rows;
	}
}
