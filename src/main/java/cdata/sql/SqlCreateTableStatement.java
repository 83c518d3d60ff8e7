/*
 * Parses CREATE [type words] TABLE [IF NOT EXISTS] name, followed by either AS query or a
 * column-definition list, then an optional ON COMMIT ... ROWS clause. The tokenizer constructor
 * reads these parts strictly in that order. parseTableName fills the inherited table name and
 * table. copyFrom copies the column list and subquery through their own clone methods, so a clone
 * does not share those references.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;
import GarviTia.Messages;

public class SqlCreateTableStatement extends SqlStatement {

	private SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection();
	private boolean createIfNotExists = false;
	private SqlQueryStatement subQuery = null;
	/**
	 * Stays empty when no words appear between CREATE and TABLE.
	 */
	private String tableType = "";
	private String commitType = null;

	public boolean getCreateIfNotExists() {
		return this.createIfNotExists;
	}

	public String getTableType() {
		return this.tableType;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	public void setCommitType(String type) {
		this.commitType = type;
	}

	public String getCommitType() {
		return this.commitType;
	}

	public SqlCollection<SqlColumnDefinition> getColumnDefinitions() {
		return this.columnDefinitions;
	}

	public SqlQueryStatement getSubQuery() {
		return this.subQuery;
	}

	public void setColumnDefinition(SqlCollection<SqlColumnDefinition> columnDefinitions) {
		this.columnDefinitions = columnDefinitions;
	}

	public void setIfNotExists(boolean createIfNotExists) {
		this.createIfNotExists = createIfNotExists;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception {
	}

	public SqlCreateTableStatement(Dialect dialect) {
		super(dialect);
	}

	public SqlCreateTableStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
		super(dialect);
		// Consumes the statement's first token before the type words are scanned.
		tokenizer.NextToken();

		// every token between CREATE and TABLE is collected as the table type
		SqlToken token;
		// The empty-token check ends the loop at end of input, so input with no TABLE falls
		// through to EnsureNextIdentifier.
		for (token = tokenizer.LookaheadToken2(); !token.equals("TABLE")
				&& !token.IsEmpty(); token = tokenizer.LookaheadToken2()) {
			// Words are joined with single spaces, so GLOBAL followed by TEMPORARY yields "GLOBAL
			// TEMPORARY". The null check covers a value set through setTableType.
			if (this.tableType != null && this.tableType.length() != 0) {
				this.tableType += " " + token.Value;
			} else {
				this.tableType = token.Value;
			}

			tokenizer.NextToken();
		}

		tokenizer.EnsureNextIdentifier("TABLE");
		this.parseTableName(tokenizer);
		if (tokenizer.LookaheadToken2().equals("AS")) {
			tokenizer.NextToken();
			this.subQuery = ExpressionUtils.parseQuery(tokenizer, dialect);
			// Parameters found inside the AS query are added to this statement's own list, so
			// callers can see them without walking the subquery.
			getParameterList().addAll(this.subQuery.getParameterList());
		} else {
			// Column definitions are appended to the existing collection rather than replacing it.
			ExpressionUtils.parseColumnDefinitions(tokenizer, this.columnDefinitions, this.dialectProcessor);
		}

		if (tokenizer.LookaheadToken2().equals("ON")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextIdentifier("COMMIT");
			// The one token between COMMIT and ROWS, for example PRESERVE in ON COMMIT PRESERVE
			// ROWS, is stored as the commit type.
			this.commitType = tokenizer.NextToken().Value;
			tokenizer.EnsureNextIdentifier("ROWS");
		}

	}

	private void parseTableName(SqlTokenizer tokenizer) throws Exception {
		SqlToken nextToken = tokenizer.LookaheadToken2();
		// IF must be followed exactly by NOT and EXISTS, and the lookahead is refreshed afterwards
		// so the name check sees the token after EXISTS.
		if (nextToken.equals("IF")) {
			tokenizer.NextToken();
			tokenizer.EnsureNextToken("NOT");
			tokenizer.EnsureNextToken("EXISTS");
			this.createIfNotExists = true;
			nextToken = tokenizer.LookaheadToken2();
		}

		// An empty lookahead means the statement ended before any name.
		if (nextToken.IsEmpty()) {
			throw tokenizer.MalformedSql(Messages.text("Expected table name but statement ended prematurely."));
		} else {
			SqlTable table = ExpressionUtils.parseTable(tokenizer, this.getDialectProcessor());
			this.tableName = table.getName();
			// Builds a new table from the parsed catalog and schema, passing the name for both
			// trailing arguments.
			this.table = new SqlTable(table.getCatalog(), table.getSchema(), this.tableName, this.tableName);
		}
	}

	@Override
	public Object clone() {
		// Every field is filled by copyFrom rather than by the constructor.
		SqlCreateTableStatement clone = new SqlCreateTableStatement(null);
		clone.copyFrom(this);
		return clone;
	}

	@Override
	protected void copyFrom(SqlStatement other) {
		super.copyFrom(other);
		SqlCreateTableStatement otherCreate = (SqlCreateTableStatement) other;
		// A null column list stays null instead of failing on clone.
		this.columnDefinitions = otherCreate.columnDefinitions == null ? null
				: (SqlCollection) otherCreate.columnDefinitions.clone();
		this.createIfNotExists = otherCreate.createIfNotExists;
		this.tableType = otherCreate.tableType;
		this.commitType = otherCreate.commitType;
		this.subQuery = otherCreate.getSubQuery() == null ? null : (SqlQueryStatement) otherCreate.getSubQuery().clone();
	}
}
