/*
 * Pairs a name with a collection of value expressions, plus an optional alias and column list; all
 * four are final and set only through the constructors.
 */
package cdata.sql;

public class SqlTableValues {

	private final SqlCollection<SqlExpression> columns;
	private final SqlCollection<SqlExpression> values;
	private final String name;
	private final String alias;
	
	public SqlTableValues(String name, SqlCollection<SqlExpression> values) {
		// The short form leaves alias and columns null, so callers of getAlias and getColumns must
		// handle null.
		this(name, null, values, null);
	}
	
	public SqlTableValues(String name, String alias, SqlCollection<SqlExpression> values, SqlCollection<SqlExpression> columns) {
		this.name = name;
		this.alias = alias;
		this.values = values;
		this.columns = columns;
	}
	
	public SqlCollection<SqlExpression> getColumns() {
		return columns;
	}

	public SqlCollection<SqlExpression> getValues() {
		return values;
	}

	public String getAlias() {
		return alias;
	}

	public String getName() {
		return name;
	}

}
