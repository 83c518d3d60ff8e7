/*
 * Parses CREATE [LOCAL] VIEW name [(column list)] AS query, keeping the local flag, the optional
 * column list and the defining query. The tokenizer constructor runs parseCreateView, which also
 * sets the inherited table and table name. clone builds an empty instance and fills it through
 * copyFrom, which assigns the source's column list and query references directly.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

public class SqlCreateViewStatement extends SqlStatement {

	private boolean localView = false;
	/**
	 * Remains null when no parenthesised column list follows the view name.
	 */
	private SqlCollection<SqlColumn> columns = null;
	private SqlQueryStatement viewQuery = null;

	public SqlCreateViewStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
		super(dialect);
		this.parseCreateView(tokenizer);
	}

	public SqlCreateViewStatement(Dialect dialect) {
		super(dialect);
	}

	public void setViewQry(SqlQueryStatement query) {
		this.viewQuery = query;
	}

	public void setLocalView(boolean localView) {
		this.localView = localView;
	}

	private void parseCreateView(SqlTokenizer tokenizer) throws Exception {
		// Skips the statement's first token before checking for LOCAL.
		tokenizer.NextToken();
		SqlToken token = tokenizer.LookaheadToken2();
		if (token.equals("LOCAL")) {
			tokenizer.NextToken();
			this.localView = true;
		}

		tokenizer.EnsureNextToken("VIEW");
		this.table = ExpressionUtils.parseTableReference(tokenizer, this.dialectProcessor);
		this.tableName = this.table.getName();
		// The column list is optional, but once an opening parenthesis is read a closing one is
		// required.
		if (tokenizer.LookaheadToken2().equals(SqlToken.Open)) {
			tokenizer.NextToken();
			this.columns = ExpressionUtils.parseColumnList(tokenizer, this);
			tokenizer.EnsureNextToken(SqlToken.Close.Value);
		}

		tokenizer.EnsureNextToken("AS");
		this.viewQuery = ExpressionUtils.parseQuery(tokenizer, this.dialectProcessor);
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception {
	}

	@Override
	public Object clone() {
		SqlCreateViewStatement clone = new SqlCreateViewStatement(null);
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public SqlCollection<SqlColumn> getColumns() {
		return this.columns;
	}

	public SqlQueryStatement getViewQuery() {
		return this.viewQuery;
	}

	public boolean isLocalView() {
		return this.localView;
	}

	@Override
	protected void copyFrom(SqlStatement other) {
		super.copyFrom(other);
		SqlCreateViewStatement sqlCreateViewStatement = (SqlCreateViewStatement) other;
		// These references are shared with the source statement, so changes to the column list or
		// query through one statement are visible in the other.
		this.columns = sqlCreateViewStatement.getColumns();
		this.localView = sqlCreateViewStatement.isLocalView();
		this.viewQuery = sqlCreateViewStatement.getViewQuery();
	}
}
