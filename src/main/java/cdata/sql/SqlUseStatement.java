/*
 * Parses a USE statement: it requires the USE identifier, allows comments, takes the next token as
 * the database name and requires the input to end there. Cloning copies only that name into a
 * fresh instance.
 */
package cdata.sql;

import GarviTia.Messages;
import GarviTia.ExpressionUtils;

public class SqlUseStatement extends SqlStatement {

	private String databaseName;

	public SqlUseStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
		super(dialect);

		tokens.EnsureNextIdentifier("USE");

		ExpressionUtils.parseComments(this, tokens);

		databaseName = tokens.NextToken().Value;

		// Input such as USE db extra fails because tokens remain; a null token value also fails.
		if (!tokens.EOF() || databaseName == null) {
			throw tokens.MalformedSql(Messages.format("Syntax error near [{0}]", tokens.currentPosition()));
		}

	}

	private SqlUseStatement(Dialect dialect) {
		super(dialect);
	}

	/**
	 * Visitors receive nothing from a USE statement.
	 */
	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception {

	}

	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public Object clone() {
		SqlUseStatement use = new SqlUseStatement(null);
		use.copyFrom(this);
		return use;
	}

	@Override
	protected void copyFrom(SqlStatement other) {
		super.copyFrom(other);

		SqlUseStatement use = (SqlUseStatement) other;
		this.databaseName = use.databaseName;
	}

}
