/*
 * Parses an UPDATE statement from a tokenizer into a target table, updated columns, an optional
 * SELECT source, FROM tables, an output clause and WHERE criteria, and supports visiting and
 * cloning. The parsing constructor consumes tokens in a fixed order: the target table, an optional
 * SET, then either a parenthesised column list fed by a SELECT or comma-separated assignments
 * followed by output clause, FROM, WHERE and trailing comments. The target table, table name,
 * dialect and parameter list live in the SqlStatement base and are filled in here.
 */
package cdata.sql;

import GarviTia.Messages;
import GarviTia.ExpressionUtils;
import GarviTia.StringUtils2;

public class SqlUpdateStatement extends SqlStatement {

	private SqlQueryStatement select;
	private SqlCollection<SqlColumn> columns;
	private SqlConditionNode criteria;
	/**
	 * Starts as an empty collection; copyFrom clones it without a null check, so it must not be
	 * set to null.
	 */
	private SqlCollection<SqlTable> fromClause = new SqlCollection<SqlTable>();
	private SqlOutputClause outputClause;

	public SqlOutputClause getOutputClause() {
		return outputClause;
	}

	public void setOutputClause(SqlOutputClause outputClause) {
		this.outputClause = outputClause;
	}

	public SqlUpdateStatement(Dialect dialect) {
		super(dialect);
	}

	public SqlUpdateStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
		super(dialect);

		// Consumes one token so that parseTargetTable starts at the table reference.
		tokenizer.NextToken(); // move to the next token
		parseTargetTable(tokenizer);
		SqlToken token1 = tokenizer.LookaheadToken2();

		// SET is optional; when present it is consumed and the lookahead re-read so the "(" test
		// sees the token after it.
		if (token1.equals("SET")) {
			tokenizer.NextToken(); // consume the SET keyword and re-evaluate
			token1 = tokenizer.LookaheadToken2();
		}

		// column list update
		if (token1.equals("(")) {
			tokenizer.NextToken(); // consume the Open
			// Column-list form, e.g. UPDATE t SET (a, b) = SELECT x, y FROM s.
			columns = ExpressionUtils.parseColumnList(tokenizer, this); // parse the columns

			tokenizer.EnsureNextToken(SqlToken.Close.Value);

			// The equals sign between the column list and the query is optional.
			if (tokenizer.LookaheadToken2().equals("=")) {
				tokenizer.NextToken(); // consume the equals
			}

			// Expect a SELECT query
			if (ExpressionUtils.isSelectQuery(tokenizer)) {
				select = ExpressionUtils.parseQuery(tokenizer, dialect);

				// Validate the SELECT query
				if (select.getColumns().size() != this.columns.size()) {
					throw tokenizer.MalformedSql(Messages.localize("SQL column count does not match."));
				}

				// Reject '*' on either side of the update columns
				for (int c = 0; c < this.columns.size(); c++) {
					if ("*".equals(this.columns.get(c).getColumnName())
							|| "*".equals(select.getColumns().get(c).getColumnName())) {
						throw Messages.createException("QueryException",
								"Column name '*' cannot be used for UPDATE-SELECT query.");
					}
				}
			}
		} else {
			parseSetColumns(tokenizer);
			outputClause = ExpressionUtils.parseOutputClause(tokenizer, this);

			// FROM tables are parsed into a throwaway SqlSelectStatement to reuse table parsing;
			// its parameters are appended so placeholders inside FROM join this statement's
			// parameter list.
			if (tokenizer.LookaheadToken2().equals("FROM")) {
				tokenizer.NextToken();
				SqlSelectStatement query = new SqlSelectStatement(null);
				ExpressionUtils.parseTables(dialect, query, tokenizer);
				fromClause = query.getTables();
				getParameterList().addAll(query.getParameterList());
			}

			criteria = ExpressionUtils.parseWhereClause(tokenizer, this);

			ExpressionUtils.parseComments(this, tokenizer);

		}
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception {
		// Visits the statement, then the target table, each column and the criteria in that order;
		// select, fromClause and outputClause are not visited.
		visitor.visit(this);
		visitor.visit(targetTable);
		for (SqlColumn c : this.columns) {
			visitor.visit(c);
		}
		visitor.visit(criteria);
	}

	@Override
	public SqlCollection<SqlColumn> getColumns() {
		// Falls back to the base class when no columns were parsed or set.
		if (columns != null) {
			return columns;
		}

		return super.getColumns();
	}

	@Override
	public void setColumns(SqlCollection<SqlColumn> columns) {
		this.columns = columns;
	}

	@Override
	public SqlConditionNode getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(SqlConditionNode criteria) {
		this.criteria = criteria;
	}

	@Override
	public void addCondition(SqlConditionNode condition) {
		// The first condition is stored as is; later ones are ANDed on, so criteria a = 1 plus b =
		// 2 becomes (a = 1) AND (b = 2), with the earlier tree on the left.
		if (criteria == null) {
			criteria = condition;
		} else {
			criteria = new SqlCondition(criteria, SqlLogicalOperator.And, condition);
		}
	}

	public SqlQueryStatement getSelect() {
		return select;
	}

	public SqlCollection<SqlTable> getFromClause() {
		return fromClause;
	}

	public void setFromClause(SqlCollection<SqlTable> fromClause) {
		this.fromClause = fromClause;
	}

	@Override
	public Object clone() {
		// Builds an empty instance and fills it through copyFrom instead of re-parsing.
		SqlUpdateStatement update = new SqlUpdateStatement(null);
		update.copyFrom(this);
		return update;
	}

	@Override
	protected void copyFrom(SqlStatement other) {
		super.copyFrom(other);

		SqlUpdateStatement update = (SqlUpdateStatement) other;
		// Each part is copied through its own clone method and null parts stay null.
		this.select = update.select == null ? null : (SqlQueryStatement) update.select.clone();
		this.columns = update.columns == null ? null : (SqlCollection<SqlColumn>) update.columns.clone();
		this.criteria = update.criteria == null ? null : (SqlConditionNode) update.criteria.clone();
		this.fromClause = (SqlCollection<SqlTable>) update.fromClause.clone();
		this.outputClause = update.outputClause == null ? null : (SqlOutputClause) update.outputClause.clone();
	}

	/*
	 * Reads the target table of the UPDATE, of the form
	 * [table catalog.][table schema.]table name
	 */
	private void parseTargetTable(SqlTokenizer tokens) throws Exception {
		SqlTable table = ExpressionUtils.parseTable(tokens, dialect); // parse the table

		// A null or empty name means the tokens ran out before a table name.
		if (StringUtils2.isNullOrEmpty(table.getName())) {
			throw tokens.MalformedSql(Messages.localize("Expected table name but statement ended prematurely."));
		}

		tableName = table.getName();
		// The table name doubles as the alias; catalog and schema are kept.
		targetTable = new SqlTable(table.getCatalog(), table.getSchema(), tableName, tableName);
	}

	/*
	 * Read the set of columns that will be updated from a UPDATE ... SET
	 * statement
	 */
	private void parseSetColumns(SqlTokenizer tokens) throws Exception {
		// A fresh collection is built for each parse.
		columns = new SqlCollection<SqlColumn>();

		while (true) {
			// Each assignment is parsed as a criteria expression; the cast fails if the left side
			// is not a column.
			SqlCriteria expr = (SqlCriteria) ExpressionUtils.parseExpression(tokens, this);
			SqlGeneralColumn column = (SqlGeneralColumn) expr.getLeft();
			// The column is rebuilt to carry its assigned value: for price = price * 2 the result
			// is column price with value price * 2.
			column = new SqlGeneralColumn(column.getTable(), column.getColumnName(), expr.getRight());
			columns.add(column);
			if (tokens.LookaheadToken2().equals(",")) {
				tokens.NextToken();
			} else {
				// Without a comma the list ends, leaving the next token for the output clause,
				// FROM and WHERE parsing.
				break;
			}
		}
	}

}
