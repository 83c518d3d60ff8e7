/*
 * Turns a statement or expression tree back into SQL text by recursive dispatch on node types:
 * statement picks the statement form, query and select print clauses, table walks FROM items and
 * their join chains, and expr prints expressions, while node routes mixed list items to the right
 * printer. Every printer appends to one StringBuilder passed down the recursion, so the output
 * order is the call order. Names pass through quote, which reads both the dialect and the current
 * RebuildOptions; parentheses are added only where operand, conditionSide and unionPart decide
 * precedence needs them.
 */
package cdata.sql;

/**
 * Prints the SQL model back as text that SqlParser.Parse reads again. Identifiers are encoded by
 * the dialect and quoted with the identifier pattern of the rebuild options; parameters are
 * printed with their prefix ("@" keeps the parameter names, "?" prints bare markers).
 */
public class SqlBuilder {

	private final Dialect dialect;
	/**
	 * Not final: setBuildOptions swaps it, and every later quote and parameter call reads the new
	 * value.
	 */
	private RebuildOptions options;
	/**
	 * Read only by build() without an argument; if setStatement was never called, statement
	 * receives null and throws.
	 */
	private SqlStatement statement;

	private SqlBuilder(Dialect dialect, RebuildOptions options) {
		this.dialect = dialect;
		this.options = options;
	}

	/** Bracket quoting and "@" parameters. */
	public static SqlBuilder createBuilder() {
		return new SqlBuilder(new Dialect(), new RebuildOptions("[%s]", "@", true, false, true, false, false));
	}

	/** A builder for a named dialect; only "Sqlite" (double quotes, "@" parameters) is known. */
	public static SqlBuilder createBuilder(String dialectName) throws Exception {
		// Matching ignores case, so "SQLITE" works; any other name, null included, throws.
		if ("Sqlite".equalsIgnoreCase(dialectName)) {
			return new SqlBuilder(new Dialect(), RebuildOptions.SQLite);
		}
		throw new Exception("Unknown SQL dialect: " + dialectName);
	}

	/**
	 * A builder printing with the dialect's identifier encoding and rebuild options; a dialect
	 * without options of its own prints standard SQL: double quotes and ? markers.
	 */
	public static SqlBuilder createBuilder(Dialect dialect) {
		// A null dialect gets the bracket-quoting builder, not the double-quote fallback used
		// below.
		if (dialect == null) {
			return createBuilder();
		}
		RebuildOptions options = dialect.getRebuildOptions();
		// The fallback prints "id" as "id" in double quotes and every parameter as a bare ?.
		return new SqlBuilder(dialect, options != null ? options : new RebuildOptions("\"%s\"", "?", true, false, true, false, false));
	}

	public RebuildOptions getBuildOptions() {
		return this.options;
	}

	public void setBuildOptions(RebuildOptions options) {
		this.options = options;
	}

	public void setStatement(SqlStatement statement) {
		this.statement = statement;
	}

	public String build() throws Exception {
		return this.build(this.statement);
	}

	public String build(SqlStatement stmt) throws Exception {
		StringBuilder sb = new StringBuilder();
		this.statement(sb, stmt);
		return sb.toString();
	}

	public String buildExpr(SqlExpression expr) throws Exception {
		StringBuilder sb = new StringBuilder();
		this.expr(sb, expr);
		return sb.toString();
	}

	public String buildTable(SqlTable table) throws Exception {
		StringBuilder sb = new StringBuilder();
		this.table(sb, table);
		return sb.toString();
	}

	public String buildColumns(SqlCollection<SqlColumn> columns) throws Exception {
		StringBuilder sb = new StringBuilder();
		this.list(sb, columns);
		return sb.toString();
	}

	public String buildCrossApply(SqlCrossApply apply) throws Exception {
		StringBuilder sb = new StringBuilder();
		this.crossApply(sb, apply);
		return sb.toString();
	}

	public String buildTableValueFunction(SqlTableValues tvf) throws Exception {
		StringBuilder sb = new StringBuilder();
		this.tableValues(sb, tvf);
		return sb.toString();
	}

	// ---------------------------------------------------------------- names

	private String quote(String name) {
		// Null and empty names come back unchanged, without quotes.
		if (name == null || name.length() == 0) {
			return name;
		}
		String pattern = this.options.getIdentifierPattern();
		// The pattern is cut around %s and the two halves go to the dialect: "[%s]" passes "[" and
		// "]" to encodeIdentifier, then quoteIdentifier wraps the encoded name.
		int at = pattern.indexOf("%s");
		String encoded = at < 0 ? name : this.dialect.encodeIdentifier(name, pattern.substring(0, at), pattern.substring(at + 2));
		return this.options.quoteIdentifier(encoded);
	}

	private void qualified(StringBuilder sb, String catalog, String schema, String name) {
		// Empty parts are skipped with their dots, so catalog null, schema dbo, name t prints as
		// [dbo].[t].
		if (!isEmpty(catalog)) {
			sb.append(this.quote(catalog)).append('.');
		}
		if (!isEmpty(schema)) {
			sb.append(this.quote(schema)).append('.');
		}
		sb.append(this.quote(name));
	}

	private void alias(StringBuilder sb, String alias) {
		if (!isEmpty(alias)) {
			sb.append(" AS ").append(this.quote(alias));
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private String parameter(String name) {
		String prefix = this.options.getParameterPrefix();
		// A ? prefix throws names away, so values can only be matched to markers by position.
		if ("?".equals(prefix) || "?".equals(name)) {
			return "?";
		}
		// With prefix @: id becomes @id, while @id and :id are kept as written, so a name is never
		// prefixed twice.
		return name.startsWith("@") || name.startsWith(":") ? name : prefix + name;
	}

	private <T> void list(StringBuilder sb, Iterable<T> items) throws Exception {
		String sep = "";
		for (T item : items) {
			sb.append(sep);
			this.node(sb, item);
			sep = ", ";
		}
	}

	/** Expressions, a column without its alias (a GROUP BY, the arguments of a function). */
	private void exprs(StringBuilder sb, Iterable<SqlExpression> items) throws Exception {
		String sep = "";
		for (SqlExpression item : items) {
			sb.append(sep);
			this.expr(sb, item);
			sep = ", ";
		}
	}

	private void list(StringBuilder sb, Object[] items) throws Exception {
		String sep = "";
		for (Object item : items) {
			sb.append(sep);
			this.node(sb, item);
			sep = ", ";
		}
	}

	/**
	 * SqlColumn is tested before SqlExpression so list items keep their AS alias, which expr
	 * leaves out; anything unknown prints through its toString.
	 */
	private void node(StringBuilder sb, Object item) throws Exception {
		if (item instanceof SqlColumn) {
			this.column(sb, (SqlColumn) item);
		} else if (item instanceof SqlExpression) {
			this.expr(sb, (SqlExpression) item);
		} else if (item instanceof SqlTable) {
			this.table(sb, (SqlTable) item);
		} else if (item instanceof SqlOrderSpec) {
			this.orderSpec(sb, (SqlOrderSpec) item);
		} else if (item instanceof SqlColumnDefinition) {
			this.columnDefinition(sb, (SqlColumnDefinition) item);
		} else if (item instanceof SqlCommonTableExpression) {
			this.cte(sb, (SqlCommonTableExpression) item);
		} else {
			sb.append(item);
		}
	}

	// ---------------------------------------------------------------- statements

	private void statement(StringBuilder sb, SqlStatement stmt) throws Exception {
		if (stmt instanceof SqlQueryStatement) {
			this.query(sb, (SqlQueryStatement) stmt);
		} else if (stmt instanceof SqlXsertStatement) {
			this.xsert(sb, (SqlXsertStatement) stmt);
		} else if (stmt instanceof SqlUpdateStatement) {
			this.update(sb, (SqlUpdateStatement) stmt);
		} else if (stmt instanceof SqlDeleteStatement) {
			sb.append("DELETE FROM ");
			this.table(sb, stmt.getTable());
			this.where(sb, stmt.getCriteria());
			// Only when there is no WHERE criteria, so the statement never gets two WHERE clauses.
			if (stmt.getCriteria() == null && ((SqlDeleteStatement) stmt).getSelect() != null) {
				// The EXISTS query of a DELETE is written without parentheses, as the parser reads it.
				sb.append(" WHERE EXISTS ");
				this.query(sb, ((SqlDeleteStatement) stmt).getSelect());
			}
		} else if (stmt instanceof SqlDropStatement) {
			SqlDropStatement drop = (SqlDropStatement) stmt;
			// dropTargetType is printed as returned, followed by one space before the optional IF
			// EXISTS.
			sb.append("DROP ").append(drop.dropTargetType()).append(' ');
			if (drop.isIfExists()) {
				sb.append("IF EXISTS ");
			}
			this.table(sb, stmt.getTable());
		} else if (stmt instanceof SqlCreateTableStatement) {
			this.createTable(sb, (SqlCreateTableStatement) stmt);
		} else if (stmt instanceof SqlAlterTableStatement) {
			sb.append(((SqlAlterTableStatement) stmt).isIfExists() ? "ALTER TABLE IF EXISTS " : "ALTER TABLE ");
			this.table(sb, stmt.getTable());
			this.alterAction(sb, ((SqlAlterTableStatement) stmt).getAlterTableAction());
		} else if (stmt instanceof SqlCacheStatement) {
			SqlCacheStatement cache = (SqlCacheStatement) stmt;
			sb.append("CACHE ");
			// With no table the statement reads CACHE followed directly by the query.
			if (cache.getTable() != null) {
				this.table(sb, cache.getTable());
				sb.append(' ');
			}
			this.query(sb, cache.getCacheStatement());
		} else if (stmt instanceof SqlCheckCacheStatement) {
			this.checkCache(sb, (SqlCheckCacheStatement) stmt);
		} else {
			// A null statement reaches here too, giving the message "... statement null".
			throw new Exception("Cannot build SQL for statement " + (stmt == null ? null : stmt.getClass().getSimpleName()));
		}
	}

	private void query(StringBuilder sb, SqlQueryStatement query) throws Exception {
		if (query instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement union = (SqlSelectUnionStatement) query;
			this.unionPart(sb, union.getLeft(), false);
			UnionType type = union.getUnionType();
			// UNION_ALL needs its underscore replaced; every other type prints its enum name as
			// is.
			sb.append(' ').append(type == UnionType.UNION_ALL ? "UNION ALL" : type.name()).append(' ');
			this.unionPart(sb, union.getRight(), true);
		} else {
			this.select(sb, (SqlSelectStatement) query);
		}
		// Printed after both sides, so for a union the ORDER BY, LIMIT and OFFSET apply to the
		// whole result.
		if (query.getOrderBy() != null && query.getOrderBy().size() > 0) {
			sb.append(" ORDER BY ");
			this.list(sb, query.getOrderBy());
		}
		// Oracle has no LIMIT or OFFSET: its caller pages with ROWNUM.
		boolean paged = !(this.dialect instanceof OracleDialect);
		if (paged && query.getLimitExpr() != null) {
			sb.append(" LIMIT ");
			this.expr(sb, query.getLimitExpr());
		}
		if (paged && query.getOffsetExpr() != null) {
			sb.append(" OFFSET ");
			this.expr(sb, query.getOffsetExpr());
		}
	}

	/**
	 * A union side that has its own ORDER BY or LIMIT is kept in parentheses, and so is a union on
	 * the right, since the parser groups set operators from the left.
	 */
	private void unionPart(StringBuilder sb, SqlQueryStatement part, boolean right) throws Exception {
		// && binds before ||, so a right-side union always gets parentheses, and either side does
		// when it has ORDER BY, LIMIT or OFFSET: SELECT a FROM t UNION (SELECT a FROM u LIMIT 5).
		boolean own = right && part instanceof SqlSelectUnionStatement || part.getOrderBy().size() > 0 || part.getLimitExpr() != null || part.getOffsetExpr() != null;
		sb.append(own ? "(" : "");
		this.query(sb, part);
		sb.append(own ? ")" : "");
	}

	private void select(StringBuilder sb, SqlSelectStatement select) throws Exception {
		SqlCollection<SqlCommonTableExpression> with = select.getWithClause();
		if (with != null && with.size() > 0) {
			sb.append("WITH ");
			this.list(sb, with);
			sb.append(' ');
		}
		sb.append("SELECT ");
		if (select.isDistinct()) {
			sb.append("DISTINCT ");
		}
		this.list(sb, select.getColumns());
		// INTO sits between the select list and FROM: SELECT a INTO t2 FROM t.
		if (select instanceof SqlSelectIntoStatement) {
			sb.append(" INTO ");
			this.table(sb, ((SqlSelectIntoStatement) select).getIntoTable());
		}
		// FROM is left out when there are no tables, giving forms such as SELECT 1.
		if (select.getTables().size() > 0) {
			sb.append(" FROM ");
			this.list(sb, select.getTables());
		}
		this.where(sb, select.getCriteria());
		// exprs, not list, so grouped columns print without their aliases.
		if (select.getGroupBy().size() > 0) {
			sb.append(select.getEachGroupBy() ? " GROUP EACH BY " : " GROUP BY ");
			this.exprs(sb, select.getGroupBy());
		}
		if (select.getHavingClause() != null) {
			sb.append(" HAVING ");
			this.expr(sb, select.getHavingClause());
		}
	}

	private void where(StringBuilder sb, SqlConditionNode criteria) throws Exception {
		if (criteria != null) {
			sb.append(" WHERE ");
			this.expr(sb, criteria);
		}
	}

	private void cte(StringBuilder sb, SqlCommonTableExpression cte) throws Exception {
		sb.append(this.quote(cte.getName()));
		if (cte.getColumns().size() > 0) {
			sb.append(" (");
			this.list(sb, cte.getColumns());
			sb.append(')');
		}
		sb.append(" AS (");
		this.query(sb, cte.getQuery());
		sb.append(')');
	}

	private void xsert(StringBuilder sb, SqlXsertStatement xsert) throws Exception {
		sb.append(xsert instanceof SqlUpsertStatement ? "UPSERT INTO " : "INSERT INTO ");
		this.table(sb, xsert.getTable());
		if (xsert.getColumns().size() > 0) {
			sb.append(" (");
			this.names(sb, xsert.getColumns());
			sb.append(')');
		}
		// The query form returns early, so no VALUES clause is written.
		if (xsert.getSelect() != null) {
			sb.append(' ');
			this.query(sb, xsert.getSelect());
			return;
		}
		sb.append(" VALUES ");
		SqlCollection<SqlExpression[]> rows = xsert.getValues();
		if (rows.isEmpty()) {
			// A statement built with its values in its columns: one row.
			SqlExpression[] row = new SqlExpression[xsert.getColumns().size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = xsert.getColumns().get(i).getValueExpr();
			}
			rows = new SqlCollection<SqlExpression[]>();
			rows.add(row);
		}
		String sep = "";
		// Each row goes in its own parentheses: VALUES (1, 'a'), (2, 'b').
		for (SqlExpression[] row : rows) {
			sb.append(sep).append('(');
			this.list(sb, row);
			sb.append(')');
			sep = ", ";
		}
	}

	/** Column names only, for INSERT and UPDATE column lists. */
	private void names(StringBuilder sb, SqlCollection<SqlColumn> columns) {
		String sep = "";
		for (SqlColumn column : columns) {
			// Bare quoted names only; any table qualifier or alias on the column is dropped.
			sb.append(sep).append(this.quote(column.getColumnName()));
			sep = ", ";
		}
	}

	private void update(StringBuilder sb, SqlUpdateStatement update) throws Exception {
		sb.append("UPDATE ");
		this.table(sb, update.getTable());
		// The query form, UPDATE t (a, b) SELECT ..., returns early, so SET, OUTPUT, FROM and
		// WHERE are not printed.
		if (update.getSelect() != null) {
			sb.append(" (");
			this.names(sb, update.getColumns());
			sb.append(") ");
			this.query(sb, update.getSelect());
			return;
		}
		sb.append(" SET ");
		String sep = "";
		for (SqlColumn column : update.getColumns()) {
			sb.append(sep).append(this.quote(column.getColumnName())).append(" = ");
			this.expr(sb, column.getValueExpr());
			sep = ", ";
		}
		if (update.getOutputClause() != null) {
			sb.append(" OUTPUT ");
			this.list(sb, update.getOutputClause().getColumns());
		}
		if (update.getFromClause() != null && update.getFromClause().size() > 0) {
			sb.append(" FROM ");
			this.list(sb, update.getFromClause());
		}
		this.where(sb, update.getCriteria());
	}

	private void createTable(StringBuilder sb, SqlCreateTableStatement create) throws Exception {
		sb.append("CREATE ");
		// The table type text is printed as stored, before TABLE.
		if (!isEmpty(create.getTableType())) {
			sb.append(create.getTableType()).append(' ');
		}
		sb.append("TABLE ");
		if (create.getCreateIfNotExists()) {
			sb.append("IF NOT EXISTS ");
		}
		this.table(sb, create.getTable());
		// CREATE TABLE ... AS query has no column list, so definitions and keys are skipped.
		if (create.getSubQuery() != null) {
			sb.append(" AS ");
			this.query(sb, create.getSubQuery());
		} else {
			sb.append(" (");
			this.list(sb, create.getColumnDefinitions());
			// The dialect may supply the whole constraint text; only when it returns empty are key
			// columns listed below.
			String constraint = this.dialect.buildTableConstraint(create.getColumnDefinitions());
			if (isEmpty(constraint)) {
				// Without a constraint from the dialect the key columns are listed here.
				String sep = ", PRIMARY KEY(";
				for (SqlColumnDefinition def : create.getColumnDefinitions()) {
					if (def.IsKey) {
						sb.append(sep).append(this.quote(def.ColumnName));
						sep = ", ";
					}
				}
				// If no column is a key nothing was written and sep is still the long opening, so
				// nothing is added; otherwise sep is ", " and the list is closed: ", PRIMARY
				// KEY([id], [k])".
				sb.append(sep.length() > 2 ? "" : ")");
			} else {
				sb.append(", ").append(constraint);
			}
			sb.append(')');
		}
		if (create.getCommitType() != null) {
			sb.append(" ON COMMIT ").append(create.getCommitType()).append(" ROWS");
		}
	}

	private void columnDefinition(StringBuilder sb, SqlColumnDefinition def) {
		sb.append(this.quote(def.ColumnName));
		// Type, size and scale are text printed as stored; scale only appears with a size:
		// DECIMAL(10, 2), while a size-less scale is dropped.
		if (!isEmpty(def.DataType)) {
			sb.append(' ').append(def.DataType);
			if (!isEmpty(def.ColumnSize)) {
				sb.append('(').append(def.ColumnSize);
				if (!isEmpty(def.Scale)) {
					sb.append(", ").append(def.Scale);
				}
				sb.append(')');
			}
		}
		// Nullable columns print no NULL keyword, only the NOT NULL case is written.
		if (!def.IsNullable) {
			sb.append(" NOT NULL");
		}
	}

	private void alterAction(StringBuilder sb, AlterTableAction action) throws Exception {
		if (action instanceof AddColumnAction) {
			// COLUMN is always printed, even when the parsed statement left it out.
			sb.append(((AddColumnAction) action).isIfNotExists() ? " ADD COLUMN IF NOT EXISTS " : " ADD COLUMN ");
			this.list(sb, action.getColumnDefinitions());
		} else if (action instanceof DropColumnAction) {
			sb.append(" DROP COLUMN ");
			String sep = "";
			for (SqlColumnDefinition def : action.getColumnDefinitions()) {
				sb.append(sep).append(this.quote(def.ColumnName));
				sep = ", ";
			}
		} else if (action instanceof AlterColumnAction) {
			sb.append(" ALTER COLUMN ");
			this.list(sb, action.getColumnDefinitions());
		} else if (action instanceof ReNameColumnAction) {
			ReNameColumnAction rename = (ReNameColumnAction) action;
			// Only the two column names are printed, without table qualifiers.
			sb.append(" RENAME COLUMN ").append(this.quote(rename.getColumnFrom().getColumnName()));
			sb.append(" TO ").append(this.quote(rename.getColumnTo().getColumnName()));
		} else if (action instanceof ReNameTableAction) {
			sb.append(" RENAME TO ");
			this.table(sb, ((ReNameTableAction) action).getNameToTable());
		} else {
			throw new Exception("Cannot build ALTER TABLE action " + action);
		}
	}

	private void checkCache(StringBuilder sb, SqlCheckCacheStatement check) throws Exception {
		sb.append("CHECKCACHE ");
		this.table(sb, check.getTable());
		sb.append(" AGAINST ");
		// The against table falls back to the source table when none was set.
		this.table(sb, check.getAgainstTable() != null ? check.getAgainstTable() : check.getSourceTable());
		if (check.isWithRepair()) {
			sb.append(" WITH REPAIR");
		}
		if (check.getStartDate() != null) {
			sb.append(" START ");
			this.expr(sb, check.getStartDate());
		}
		if (check.getEndDate() != null) {
			sb.append(" END ");
			this.expr(sb, check.getEndDate());
		}
		if (check.isSkipDeleted()) {
			sb.append(" SKIP DELETED");
		}
		if (check.isSkipModified()) {
			sb.append(" SKIP MODIFIED");
		}
	}

	// ---------------------------------------------------------------- tables

	/** A FROM item: its source, then the chain of joins hanging on it. */
	private void table(StringBuilder sb, SqlTable table) throws Exception {
		this.tableSource(sb, table);
		// Each join's table carries the next join, so the loop walks A JOIN B JOIN C as one chain
		// hanging from the first table.
		for (SqlJoin join = table.getJoin(); join != null; join = join.getTable().getJoin()) {
			JoinType type = join.getJoinType();
			// A comma join prints only the comma; an ON clause is still written below if the join
			// has a condition.
			if (type == JoinType.COMMA) {
				sb.append(", ");
			} else {
				// A null or NONE type prints no type word, giving a plain JOIN.
				if (type != null && type != JoinType.NONE) {
					sb.append(' ').append(type == JoinType.LEFT_SEMI ? "LEFT SEMI" : type.name());
				}
				// For example LEFT with hasOuter gives " LEFT OUTER JOIN ", and isEach adds EACH
				// after JOIN.
				sb.append(join.hasOuter() ? " OUTER JOIN " : " JOIN ").append(join.isEach() ? "EACH " : "");
			}
			// tableSource, not table, because this loop itself follows the joined table's own
			// join.
			this.tableSource(sb, join.getTable());
			if (join.getCondition() != null) {
				sb.append(" ON ");
				this.expr(sb, join.getCondition());
			}
		}
	}

	/** A FROM item without its joins, with its PIVOT and CROSS APPLY parts. */
	private void tableSource(StringBuilder sb, SqlTable table) throws Exception {
		if (table.isNestedQueryTable()) {
			sb.append('(');
			this.query(sb, table.getQuery());
			sb.append(')');
			this.alias(sb, table.getAlias());
		} else if (table.isNestedJoinTable()) {
			sb.append('(');
			this.table(sb, table.getNestedJoin());
			sb.append(')');
			this.alias(sb, table.getAlias());
		} else if (table.isFunctionValueTable()) {
			this.tableValues(sb, table.getTableValueFunction());
		} else {
			this.qualified(sb, table.getCatalog(), table.getSchema(), table.getName());
			// An alias equal to the table name is dropped, so t AS t prints as t.
			if (table.hasAlias() && !table.getAlias().equals(table.getName())) {
				this.alias(sb, table.getAlias());
			}
		}
		// PIVOT and CROSS APPLY follow the alias, for every kind of source above.
		if (table.getPivot() != null) {
			this.pivot(sb, table.getPivot());
		}
		this.crossApply(sb, table.getCrossApply());
	}

	private void tableValues(StringBuilder sb, SqlTableValues tvf) throws Exception {
		// The function name is printed as stored, without quote.
		sb.append(tvf.getName()).append('(');
		this.list(sb, tvf.getValues());
		sb.append(')');
		this.alias(sb, tvf.getAlias());
		if (tvf.getColumns() != null && tvf.getColumns().size() > 0) {
			sb.append(" (");
			this.list(sb, tvf.getColumns());
			sb.append(')');
		}
	}

	private void crossApply(StringBuilder sb, SqlCrossApply apply) throws Exception {
		// CROSS APPLY parts are chained, each printing its function, optional WITH column
		// definitions and alias.
		for (; apply != null; apply = apply.getCrossApply()) {
			sb.append(" CROSS APPLY ");
			this.expr(sb, apply.getFunction());
			SqlCollection<SqlColumnDefinition> defs = apply.getColumnDefinitions();
			if (defs.size() > 0) {
				sb.append(" WITH (");
				this.list(sb, defs);
				sb.append(')');
			}
			this.alias(sb, apply.getAlias());
		}
	}

	private void pivot(StringBuilder sb, SqlPIVOT pivot) throws Exception {
		boolean isPivot = pivot.getType() == PIVOTType.PIVOT;
		sb.append(isPivot ? " PIVOT (" : " UNPIVOT (");
		this.column(sb, pivot.getValueColumn());
		sb.append(" FOR ");
		this.column(sb, pivot.getPivotColumn());
		sb.append(" IN (");
		this.list(sb, pivot.getColumnList());
		sb.append("))");
		this.alias(sb, pivot.getAlias());
	}

	// ---------------------------------------------------------------- columns

	private void column(StringBuilder sb, SqlColumn column) throws Exception {
		this.columnBody(sb, column);
		// A wildcard never prints an alias, even when one is set.
		if (column.hasAlias() && !(column instanceof SqlWildcardColumn)) {
			this.alias(sb, column.getAlias());
		}
	}

	private void columnBody(StringBuilder sb, SqlColumn column) throws Exception {
		// Prints t.* with the qualifier chosen by columnTable, or just * without one.
		if (column instanceof SqlWildcardColumn) {
			this.columnTable(sb, column.getTable());
			sb.append('*');
		} else if (column instanceof SqlFormulaColumn) {
			this.formula(sb, (SqlFormulaColumn) column);
		} else if (column instanceof SqlGeneralColumn) {
			this.columnTable(sb, column.getTable());
			sb.append(this.quote(column.getColumnName()));
		} else {
			// Any other column kind prints its expression.
			this.expr(sb, column.getExpr());
		}
	}

	/** The qualifier of a column: the table's alias, else its qualified name. */
	private void columnTable(StringBuilder sb, SqlTable t) {
		// && binds before ||: nothing is written for a null table or one with neither name nor
		// alias.
		if (t == null || isEmpty(t.getName()) && isEmpty(t.getAlias())) {
			return;
		}
		// The alias wins over the qualified name, matching how a FROM item with an alias must be
		// referred to.
		if (t.hasAlias()) {
			sb.append(this.quote(t.getAlias()));
		} else {
			this.qualified(sb, t.getCatalog(), t.getSchema(), t.getName());
		}
		sb.append('.');
	}

	private void formula(StringBuilder sb, SqlFormulaColumn f) throws Exception {
		SqlCollection<SqlExpression> params = f.getParameters();
		// CASE parameters are laid out as operand (null for a searched CASE), then WHEN/THEN
		// pairs, then an optional ELSE value.
		if ("CASE".equalsIgnoreCase(f.getColumnName())) {
			sb.append("CASE");
			int i = 1;
			if (params.get(0) != null) {
				sb.append(' ');
				this.expr(sb, params.get(0));
			}
			// With parameters [null, c1, v1, v2]: no operand, WHEN c1 THEN v1 with i moving to 3,
			// the loop stops since 4 < 4 fails, and v2 becomes the ELSE.
			for (; i + 1 < params.size(); i += 2) {
				sb.append(" WHEN ");
				this.expr(sb, params.get(i));
				sb.append(" THEN ");
				this.expr(sb, params.get(i + 1));
			}
			if (i < params.size()) {
				sb.append(" ELSE ");
				this.expr(sb, params.get(i));
			}
			sb.append(" END");
			return;
		}
		String name = f.getColumnName();
		if ("EXPR".equalsIgnoreCase(name) && params.size() == 1) {
			// A condition or list in a select list is held as EXPR(expression).
			this.expr(sb, params.get(0));
			return;
		}
		// The suffix is nine characters long: COUNT_DISTINCT becomes COUNT(DISTINCT ...).
		boolean distinct = name.toUpperCase().endsWith("_DISTINCT");
		sb.append(distinct ? name.substring(0, name.length() - 9) + "(DISTINCT " : name + "(");
		if ("CAST".equalsIgnoreCase(name) && params.size() == 2 && params.get(1) instanceof SqlValueExpression) {
			// CAST keeps its type text as a string second argument.
			this.expr(sb, params.get(0));
			sb.append(" AS ").append(params.get(1).evaluate().getValueAsString(""));
		} else {
			this.exprs(sb, params);
		}
		sb.append(')');
		// The OVER parts are joined by single spaces, and only the present ones are written; the
		// frame text is printed as stored.
		if (f.getOverClause() != null) {
			sb.append(" OVER (");
			SqlOverClause over = f.getOverClause();
			String sep = "";
			if (over.getPartitionBy().size() > 0) {
				sb.append("PARTITION BY ");
				this.list(sb, over.getPartitionBy());
				sep = " ";
			}
			if (over.getOrderBy().size() > 0) {
				sb.append(sep).append("ORDER BY ");
				this.list(sb, over.getOrderBy());
				sep = " ";
			}
			if (!isEmpty(over.getFrame())) {
				sb.append(sep).append(over.getFrame());
			}
			sb.append(')');
		}
	}

	private void orderSpec(StringBuilder sb, SqlOrderSpec spec) throws Exception {
		this.expr(sb, spec.getExpr());
		// getOrder true means ascending; NULLS FIRST or LAST is only written when the spec carries
		// it.
		sb.append(spec.getOrder() ? " ASC" : " DESC");
		if (spec.hasNulls()) {
			sb.append(spec.isNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
		}
	}

	// ---------------------------------------------------------------- expressions

	private void expr(StringBuilder sb, SqlExpression e) throws Exception {
		if (e instanceof SqlColumn) {
			// Inside an expression a column is printed without its alias.
			this.columnBody(sb, (SqlColumn) e);
		} else if (e instanceof SqlValueExpression) {
			this.value(sb, (SqlValueExpression) e);
		} else if (e instanceof SqlOperationExpression) {
			SqlOperationExpression op = (SqlOperationExpression) e;
			// Both sides get the operator's precedence so operand can decide on parentheses.
			this.operand(sb, op.getLeft(), precedence(op.getOperator()), false);
			sb.append(' ').append(op.getOperatorAsString()).append(' ');
			this.operand(sb, op.getRight(), precedence(op.getOperator()), true);
		} else if (e instanceof SqlCondition) {
			SqlCondition c = (SqlCondition) e;
			this.conditionSide(sb, c.getLeft(), c.getLogicOp(), false);
			sb.append(c.getLogicOp() == SqlLogicalOperator.And ? " AND " : " OR ");
			this.conditionSide(sb, c.getRight(), c.getLogicOp(), true);
		} else if (e instanceof SqlCriteria) {
			this.criteria(sb, (SqlCriteria) e);
		} else if (e instanceof SqlConditionNot) {
			sb.append("NOT (");
			this.expr(sb, ((SqlConditionNot) e).getCondition());
			sb.append(')');
		} else if (e instanceof SqlConditionExists) {
			sb.append("EXISTS (");
			this.query(sb, ((SqlConditionExists) e).getSubQuery());
			sb.append(')');
		} else if (e instanceof SqlConditionInSelect) {
			SqlConditionInSelect in = (SqlConditionInSelect) e;
			this.expr(sb, in.getLeft());
			ComparisonType op = in.getOperator();
			// IN and NOT IN take the subquery directly; other comparisons need ALL or ANY before
			// it.
			if (op == ComparisonType.IN || op == ComparisonType.NOT_IN) {
				sb.append(' ').append(operator(op)).append(" (");
			} else {
				sb.append(' ').append(operator(op)).append(in.isAll() ? " ALL (" : " ANY (");
			}
			this.query(sb, in.getRightQuery());
			sb.append(')');
		} else if (e instanceof SqlExpressionList) {
			sb.append('(');
			this.list(sb, ((SqlExpressionList) e).getExprList());
			sb.append(')');
		} else if (e instanceof SqlSubQueryExpression) {
			sb.append('(');
			this.query(sb, ((SqlSubQueryExpression) e).getQuery());
			sb.append(')');
		} else if (e instanceof SqlIntervalExpression) {
			SqlIntervalExpression iv = (SqlIntervalExpression) e;
			sb.append("INTERVAL ");
			if (!isEmpty(iv.getSign())) {
				sb.append(iv.getSign());
			}
			this.expr(sb, iv.getIvValue());
			sb.append(' ').append(iv.getStartField());
			if (!isEmpty(iv.getEndField())) {
				sb.append(" TO ").append(iv.getEndField());
			}
		} else {
			throw new Exception("Cannot build SQL for expression " + (e == null ? null : e.getClass().getSimpleName()));
		}
	}

	private void value(StringBuilder sb, SqlValueExpression v) throws Exception {
		// A parameter is printed instead of its value, even when a value is also present.
		if (v.getParameterName() != null) {
			sb.append(this.parameter(v.getParameterName()));
			return;
		}
		SqlValue value = v.evaluate();
		SqlValueType type = value == null ? SqlValueType.NULL : value.getValueType();
		Object original = value == null ? null : value.getOriginalValue();
		String text = value == null ? null : value.getValueAsString(null);
		if (text == null) {
			sb.append("NULL");
		} else if (type == SqlValueType.NUMBER || type == SqlValueType.BOOLEAN || original instanceof Number) {
			sb.append(text);
		} else {
			// Other values are quoted with single quotes doubled: it's becomes 'it''s'.
			sb.append('\'').append(text.replace("'", "''")).append('\'');
		}
	}

	/**
	 * Indexed by ComparisonType ordinal, so the first ten constants must keep this order; any
	 * later constant prints its enum name.
	 */
	private static final String[] OPERATORS = { "=", "<>", ">", ">=", "<", "<=", "LIKE", "NOT LIKE", "IN", "NOT IN" };

	/** The text of a comparison operator that takes a right side. */
	private static String operator(ComparisonType op) {
		return op.ordinal() < OPERATORS.length ? OPERATORS[op.ordinal()] : op.name();
	}

	private void criteria(StringBuilder sb, SqlCriteria c) throws Exception {
		ComparisonType op = c.getOperator();
		if (op == ComparisonType.TRUE || op == ComparisonType.FALSE) {
			sb.append(op == ComparisonType.TRUE ? "1 = 1" : "1 = 0");
			return;
		}
		// Parent precedence 0 means an operation operand is never parenthesized, while a condition
		// operand always is.
		this.operand(sb, c.getLeft(), 0, false);
		if (op == ComparisonType.IS_NULL || op == ComparisonType.IS_NOT_NULL) {
			sb.append(op == ComparisonType.IS_NULL ? " IS NULL" : " IS NOT NULL");
			return;
		}
		sb.append(' ').append(op == ComparisonType.CUSTOM ? c.getCustomOp() : operator(op)).append(' ');
		// BETWEEN needs its right side to be a SqlExpressionList with at least two expressions;
		// only the first two are printed.
		if (op == ComparisonType.BETWEEN) {
			SqlExpression[] range = ((SqlExpressionList) c.getRight()).getExprList();
			this.operand(sb, range[0], 0, false);
			sb.append(" AND ");
			this.operand(sb, range[1], 0, false);
		} else {
			this.operand(sb, c.getRight(), 0, false);
		}
		if (c.getEscape() != null) {
			sb.append(" ESCAPE ");
			this.expr(sb, c.getEscape());
		}
	}

	/** How tight an operation binds: 3 for * / %, 2 for + - &, 1 for ||. */
	private static int precedence(SqlOperationType op) {
		// Every operation other than those named here binds at 2, the same as + and -.
		return op == SqlOperationType.MULTIPLY || op == SqlOperationType.DIVIDE || op == SqlOperationType.MODULUS ? 3
				: op == SqlOperationType.CONCAT ? 1 : 2;
	}

	/**
	 * Prints one side of an operation or comparison; an operation operand is put in parentheses
	 * when it binds looser than its parent, or as tight on the right side.
	 */
	private void operand(StringBuilder sb, SqlExpression e, int parent, boolean right) throws Exception {
		// A condition used as an operand is always parenthesized.
		boolean paren = e instanceof SqlConditionNode;
		if (e instanceof SqlOperationExpression) {
			int own = precedence(((SqlOperationExpression) e).getOperator());
			// (a + b) * c: the left side binds at 2, below 3, so it is kept in parentheses; a - (b
			// - c): equal precedence on the right is kept too, while a * b + c needs none.
			paren = own < parent || right && own == parent;
		}
		sb.append(paren ? "(" : "");
		this.expr(sb, e);
		sb.append(paren ? ")" : "");
	}

	/** AND binds tighter than OR; a nested condition on the right, or of OR under AND, is kept in parentheses. */
	private void conditionSide(StringBuilder sb, SqlExpression e, SqlLogicalOperator parent, boolean right) throws Exception {
		// (a OR b) AND c keeps its parentheses, a AND b OR c needs none, and any nested condition
		// on the right, as in a OR (b OR c), is always parenthesized.
		boolean paren = e instanceof SqlCondition && (right || ((SqlCondition) e).getLogicOp() != parent && parent == SqlLogicalOperator.And);
		sb.append(paren ? "(" : "");
		this.expr(sb, e);
		sb.append(paren ? ")" : "");
	}
}
