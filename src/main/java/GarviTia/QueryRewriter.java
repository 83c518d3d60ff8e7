/*
 * Static helpers that rewrite parsed SELECT statements, chiefly by replacing wildcard columns with
 * explicit column lists. expandWildcards takes those columns from result-set metadata,
 * rewriteParser from per-table column maps and cross-apply definitions, and applyMetaQueryFilter
 * runs a scope-tracking SqlModifier over a cloned parser. The needsRewrite checks gate the first
 * two, so a statement with nothing to change comes back as the same object. UNIONs are handled by
 * recursing into both sides, and rewritten statements are rebuilt as new objects that reuse the
 * untouched clauses of the original.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TablePartType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class QueryRewriter {
	public static SqlParser applyMetaQueryFilter(SqlParser parser, PreparedCommand command) throws Exception {
		// A null command returns the parser untouched, with no scope or modifier built.
		if (command == null) {
			return parser;
		}
		ScopeContext scope = new ScopeContext(command.settings, null);
		// Mode 4 is set only when the SupportMetaQueryFilter option is true; the option defaults
		// to false when unset.
		if (command.settings.getBoolean(DbOptions.SupportMetaQueryFilter, false)) {
			scope.setMode(4);
		}
		ScopedQueryModifier modifier = new ScopedQueryModifier(scope);
		// The modifier is applied to the object returned by clone(), and that object is what gets
		// returned.
		SqlParser p = (SqlParser) parser.clone();
		modifier.modify(p);
		return p;
	}

	public static SqlParser expandWildcards(SqlParser parser, IResultSet rs) throws Exception {
		// A new parser is built only when expansion returned a different statement object;
		// expandStatementWildcards returns its argument itself when no rewrite is needed, so this
		// identity check detects a change. The new parser is always typed SELECT.
		SqlQueryStatement select = expandStatementWildcards(parser.getSelect(), rs);
		if (select != parser.getSelect())
			return new SqlParser(parser.getOriginal(), select, StatementType.SELECT);
		return parser;
	}

	/**
	 * Works on a copy of the column list, using an index i and a running count that tracks its
	 * size. An unqualified wildcard is swapped for one qualified wildcard per table, and i stays
	 * put so those are expanded next. A qualified wildcard is swapped for its table's metadata
	 * columns, and i skips past them. Example: for SELECT *, x FROM a JOIN b, * becomes a.*, b.*
	 * (count 2 to 3); if the metadata lists id and name for a, a.* becomes a.id, a.name (count 4,
	 * i 2), then b.* follows.
	 */
	private static SqlQueryStatement expandStatementWildcards(SqlQueryStatement statement, IResultSet rs)
			throws Exception {
		if (statement == null || !needsRewrite(statement))
			return statement;
		if (statement instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement union = (SqlSelectUnionStatement) statement;
			// Both sides are expanded independently and the union type is copied; a side that
			// needs no rewrite comes back unchanged.
			SqlSelectUnionStatement u = new SqlSelectUnionStatement(expandStatementWildcards(union.getLeft(), rs),
					union.getDialectProcessor());
			u.setUnionType(union.getUnionType());
			u.setRight(expandStatementWildcards(union.getRight(), rs));
			return u;
		}
		SqlSelectStatement select = (SqlSelectStatement) statement;
		SqlCollection replacement = new SqlCollection();
		// A fresh collection is filled so that inserts and removals never touch the original
		// select's column list.
		for (SqlColumn c : (SqlCollection<SqlColumn>) select.getColumns())
			replacement.add(c);
		int count = replacement.size();
		int i = 0;
		while (i < count) {
			SqlColumn current = (SqlColumn) replacement.get(i);
			if (!(current instanceof SqlWildcardColumn)) {
				i++;
				continue;
			}
			if (current.getTable() == null) {
				// An unqualified wildcard becomes one qualified wildcard per table; these are expanded on the next passes.
				SqlCollection scopedTables = SqlUtilities.getTables(select,
						new TablePartMatcher());
				replacement.remove(i);
				count--;
				for (int j = 0; j < scopedTables.size(); j++) {
					replacement.add(i + j, new SqlWildcardColumn((SqlTable) scopedTables.get(j)));
					count++;
				}
				// i is not advanced, so the first inserted qualified wildcard is processed on the
				// next pass; when there are no tables, the wildcard is simply removed.
				continue;
			}
			SqlTable table = current.getTable();
			ArrayList<ColumnInfo> metadata = new ArrayList<>();
			for (ColumnInfo field : rs.getMetadata()) {
				// A metadata field belongs to the wildcard's table when its table alias, or its
				// table name if it has no alias, equals the table's valid name.
				String reference = (field.getTableAlias() != null) ? field.getTableAlias() : field.getTableName();
				if (TextUtil.areEqual(table.getValidName(), reference)) {
					boolean seen = false;
					// Duplicates are dropped by column alias, falling back to column name, so the
					// first field with a given identifier wins; for example, two fields both named
					// id under table a add only one a.id.
					for (ColumnInfo filter : metadata) {
						String filter_id = (filter.getColumnAlias() != null) ? filter.getColumnAlias()
								: filter.getColumnName();
						String field_id = (field.getColumnAlias() != null) ? field.getColumnAlias()
								: field.getColumnName();
						if (TextUtil.areEqual(filter_id, field_id)) {
							seen = true;
							break;
						}
					}
					if (!seen)
						metadata.add(field);
				}
			}
			// No matching metadata leaves the wildcard in place and moves on to the next column.
			if (metadata.size() == 0) {
				i++;
				continue;
			}
			replacement.remove(i);
			count--;
			for (int j = 0; j < metadata.size(); j++) {
				ColumnInfo col = metadata.get(j);
				// Each new column is qualified by the wildcard's table and named by the field's
				// alias, or by its name when it has no alias, in metadata order.
				replacement.add(i + j,
						new SqlGeneralColumn(table,
								(col.getColumnAlias() != null) ? col.getColumnAlias() : col.getColumnName()));
				count++;
			}
			i += metadata.size();
		}
		// Every clause other than the column list is carried over from the original select; the
		// option is set separately after construction.
		SqlSelectStatement s = new SqlSelectStatement(replacement, select.getHavingClause(), select.getCriteria(),
				select.getOrderBy(), select.getGroupBy(), select.getEachGroupBy(), select.getTables(),
				select.getParameterList(), select.getFromLast(), select.getLimitExpr(), select.getOffsetExpr(),
				select.isDistinct(), select.getDialectProcessor());
		s.setOption(select.getOption());
		return s;
	}

	public static SqlParser rewriteParser(SqlParser parser, Hashtable<String, ColumnMap> virtCols,
			PreparedCommand command) throws Exception {
		// Delegates with removeAllVirtual set to true, so entries whose IsPseudoColumn is "true"
		// are left out of expanded wildcards.
		return rewriteParserWithFlag(parser, virtCols, command, true);
	}

	public static SqlParser rewriteParserWithFlag(SqlParser parser, Hashtable<String, ColumnMap> virtCols,
			PreparedCommand command, boolean removeAllVirtual) throws Exception {
		// Rewrites only when a select exists and needsRewrite finds work; the original statement
		// type is kept, whereas expandWildcards always builds a SELECT parser.
		if (parser.getSelect() != null && needsRewrite(parser.getSelect())) {
			SqlQueryStatement rewrittenSelect = rewriteStatement(parser.getSelect(), virtCols, command,
					removeAllVirtual);
			return new SqlParser(parser.getOriginal(), rewrittenSelect, parser.getStatementType());
		}
		return parser;
	}

	/**
	 * Only plain selects and unions can need a rewrite; a union needs one when either side does,
	 * and every other statement type yields false.
	 */
	private static boolean needsRewrite(SqlQueryStatement s) {
		if (s instanceof SqlSelectStatement)
			return selectNeedsRewrite((SqlSelectStatement) s);
		if (s instanceof SqlSelectUnionStatement)
			return (needsRewrite(((SqlSelectUnionStatement) s).getLeft())
					|| needsRewrite(((SqlSelectUnionStatement) s).getRight()));
		return false;
	}

	/**
	 * A select qualifies when it selects an asterisk, when its first table or that table's join
	 * chain holds a nested query that qualifies, or when WHERE or HAVING is itself an EXISTS or IN
	 * subquery that qualifies.
	 */
	private static boolean selectNeedsRewrite(SqlSelectStatement select) {
		if (select.isAsteriskQuery())
			return true;
		if (tableNeedsRewrite(select.getTable()))
			return true;
		if (conditionNeedsRewrite(select.getCriteria()))
			return true;
		if (conditionNeedsRewrite(select.getHavingClause()))
			return true;
		return false;
	}

	/**
	 * A null table yields false. A nested query table is checked through its query; if that finds
	 * nothing, the join chain is walked table by table, returning true at the first joined table
	 * that qualifies.
	 */
	private static boolean tableNeedsRewrite(SqlTable t) {
		boolean rewrite = false;
		if (t != null) {
			if (t.isNestedQueryTable())
				rewrite = needsRewrite(t.getQuery());
			if (!rewrite) {
				while (t.hasJoin()) {
					SqlTable join = t.getJoin().getTable();
					rewrite = tableNeedsRewrite(join);
					if (rewrite)
						return rewrite;
					t = join;
				}
			}
		}
		return rewrite;
	}

	/**
	 * Only a node that is itself an EXISTS or IN-with-subquery is inspected; any other node, null
	 * included, yields false.
	 */
	private static boolean conditionNeedsRewrite(SqlConditionNode cnf) {
		boolean rewrite = false;
		if (cnf instanceof SqlConditionExists)
			rewrite = needsRewrite(((SqlConditionExists) cnf).getSubQuery());
		else if (cnf instanceof SqlConditionInSelect)
			rewrite = needsRewrite(((SqlConditionInSelect) cnf).getRightQuery());
		return rewrite;
	}

	/**
	 * Returns the table to use in the rewritten FROM list and records in tableCols, keyed by
	 * normalized alias, the columns each table in scope exposes to a wildcard; tableOrder holds
	 * those keys in order of appearance. A nested query is rewritten and exposes its columns'
	 * aliases, a nested join registers only its inner tables, and a plain table exposes its
	 * column-map entries. A plain table missing from the column maps registers nothing.
	 */
	private static SqlTable rewriteTable(SqlTable table, Hashtable<String, ColumnMap> virtCols,
			PreparedCommand command, Hashtable<String, SqlCollection<SqlColumn>> tableCols, List<String> tableOrder,
			boolean removeAllVirtual) throws Exception {
		SqlTable rewritten = table;
		if (table.isNestedQueryTable()) {
			SqlQueryStatement subQuery = rewriteStatement(table.getQuery(), virtCols, command, removeAllVirtual);
			String name = TextUtil.normalize(table.getAlias());
			SqlCollection cols = new SqlCollection();
			for (SqlColumn col : subQuery.getColumns()) {
				// Each exposed column is qualified by the nested table's alias, because rewritten
				// is still the original table at this point.
				SqlTable t = new SqlTable(rewritten.getAlias());
				cols.add(new SqlGeneralColumn(t, col.getAlias()));
			}
			tableOrder.add(name);
			tableCols.put(name, cols);
			// The table is rebuilt around the rewritten subquery, keeping its name, alias, join,
			// nested join, table-valued function, cross apply and pivot; catalog and schema are
			// passed as null.
			rewritten = new SqlTable(null, null, table.getName(), table.getAlias(), table.getJoin(),
					table.getNestedJoin(), subQuery, table.getTableValueFunction(),
					table.getCrossApply(), table.getPivot());
		} else if (table.isNestedJoinTable()) {
			// The returned value is ignored: the nested join's columns land in the shared maps,
			// but the table itself is returned as it was.
			rewriteTable(table.getNestedJoin(), virtCols, command, tableCols, tableOrder, removeAllVirtual);
		} else {
			String name = TextUtil.normalize(table.getName());
			// Column maps fall back to those of the command when none were passed; the reassigned
			// value also flows into the recursive join call below.
			if (null == virtCols && command != null)
				virtCols = command.getColumnMaps();
			if (virtCols != null && virtCols.containsKey(name)) {
				ColumnMap virtualColumns = virtCols.get(name);
				SqlCollection cols = new SqlCollection();
				for (int i = 0; i < virtualColumns.size(); i++) {
					String vname = virtualColumns.getString(i, "InternalTableName");
					// With removeAllVirtual set, entries flagged IsPseudoColumn "true" are
					// skipped; otherwise every entry is kept.
					if (!removeAllVirtual
							|| !TextUtil.areEqual(virtualColumns.getString(i, "IsPseudoColumn"), "true")) {
						// The qualifier starts as InternalTableName and falls back to the map's
						// table name. It is replaced by the table's own name when it differs from
						// the normalized name, and an alias always overrides it; for example,
						// table Orders aliased o gets o.Col for every column.
						if (TextUtil.isEmpty(vname))
							vname = virtualColumns.getTableName(i);
						if (!TextUtil.areEqual(vname, name))
							vname = table.getName();
						if (table.hasAlias())
							vname = table.getAlias();
						SqlTable t = new SqlTable(vname);
						cols.add(new SqlGeneralColumn(t, virtualColumns
								.getColumnName(i)));
					}
				}
				// The key is the normalized alias, the same key rewriteStatement looks up for a
				// qualified wildcard.
				tableOrder.add(TextUtil.normalize(table.getAlias()));
				tableCols.put(TextUtil.normalize(table.getAlias()), cols);
				// Cross-apply columns are registered after the table's own, so an unqualified
				// wildcard lists them next.
				registerCrossApplies(table, tableCols, tableOrder);
			}
		}
		if (table.hasJoin()) {
			// Joined tables are collected into separate maps first, so their entries can be
			// checked against aliases already in scope before merging.
			Hashtable<String, SqlCollection<SqlColumn>> joinColumnScope = new Hashtable<>();
			ArrayList<String> joinTableOrder = new ArrayList<>();
			SqlJoin join = table.getJoin();
			SqlTable jointable = join.getTable();
			jointable = rewriteTable(jointable, virtCols, command, joinColumnScope, joinTableOrder, removeAllVirtual);
			join = new SqlJoin(join.getJoinType(), jointable, join.getCondition(), join.isEach(),
					join.hasOuter());
			// The table is built from rewritten rather than from table, so a rewritten nested
			// query survives the rebuild along with the new join.
			rewritten = new SqlTable(rewritten.getCatalog(), rewritten.getSchema(), rewritten.getName(),
					rewritten.getAlias(), join, rewritten.getNestedJoin(), rewritten.getQuery(),
					rewritten.getTableValueFunction(), rewritten.getCrossApply(), rewritten.getPivot());
			// Columns of joined tables follow in join order; aliases already in scope are kept as they are.
			if (joinColumnScope.size() > 0)
				for (String joinScopeTable : joinTableOrder) {
					SqlCollection<SqlColumn> cols = joinColumnScope.get(joinScopeTable);
					if (!tableCols.containsKey(joinScopeTable)) {
						tableCols.put(joinScopeTable, cols);
						tableOrder.add(joinScopeTable);
					}
				}
		}
		return rewritten;
	}

	private static void registerCrossApplies(SqlTable table, Hashtable<String, SqlCollection<SqlColumn>> tableCols,
			List<String> tableOrder) {
		// Walks the chain of cross applies in order, each one linked to the next by getCrossApply.
		SqlCrossApply crossApply = table.getCrossApply();
		while (crossApply != null) {
			registerCrossApply(crossApply, tableCols, tableOrder);
			crossApply = crossApply.getCrossApply();
		}
	}

	private static void registerCrossApply(SqlCrossApply crossApply,
			Hashtable<String, SqlCollection<SqlColumn>> tableCols, List<String> tableOrder) {
		SqlTable pseudoTable = crossApply.getPseudoTable();
		// Every column definition becomes a column qualified by the pseudo table, stored under the
		// cross apply's normalized alias; a repeated alias replaces the earlier columns in
		// tableCols.
		SqlCollection cols = new SqlCollection();
		for (SqlColumnDefinition col : crossApply.getColumnDefinitions())
			cols.add(new SqlGeneralColumn(pseudoTable, col.ColumnName));
		tableOrder.add(TextUtil.normalize(crossApply.getAlias()));
		tableCols.put(TextUtil.normalize(crossApply.getAlias()), cols);
	}

	private static SqlQueryStatement rewriteStatement(SqlQueryStatement statement,
			Hashtable<String, ColumnMap> virtCols, PreparedCommand command, boolean removeAllVirtual)
			throws Exception {
		// For a select that needs work, each FROM table is rewritten to gather the columns in
		// scope, and then the column list is rebuilt. A qualified wildcard becomes the columns
		// registered under its table's alias, an unqualified one becomes all registered columns in
		// tableOrder order, and other columns are kept. EXISTS and IN subqueries at the top of
		// WHERE and HAVING are rewritten recursively.
		if (statement instanceof SqlSelectStatement && needsRewrite(statement)) {
			SqlSelectStatement select = (SqlSelectStatement) statement;
			SqlCollection columns = select.getColumns();
			SqlConditionNode having = select.getHavingClause();
			SqlConditionNode predicate = select.getCriteria();
			SqlCollection orderBy = select.getOrderBy();
			SqlCollection groupBy = select.getGroupBy();
			SqlCollection tables = select.getTables();
			SqlCollection parameterList = select.getParameterList();
			boolean fromLast = select.getFromLast();
			SqlExpression limitExpr = select.getLimitExpr();
			SqlExpression offsetExpr = select.getOffsetExpr();
			SqlCollection newcols = new SqlCollection();
			SqlCollection newtables = new SqlCollection();
			Hashtable<String, SqlCollection<SqlColumn>> tableCols = new Hashtable<>();
			ArrayList<String> tableOrder = new ArrayList<>();
			if (null == virtCols && command != null)
				virtCols = command.getColumnMaps();
			// Without any column maps there is nothing to expand, so the else branch returns the
			// statement as it is.
			if (virtCols != null && virtCols.size() > 0) {
				for (SqlTable table : (SqlCollection<SqlTable>) tables)
					newtables.add(rewriteTable(table, virtCols, command, tableCols, tableOrder,
							removeAllVirtual));
				for (int i = 0; i < columns.size(); i++) {
					SqlColumn sqlcol = (SqlColumn) columns.get(i);
					if (sqlcol instanceof SqlWildcardColumn) {
						SqlTable t = sqlcol.getTable();
						if (t != null) {
							String name = TextUtil.normalize(t.getAlias());
							// When the wildcard's qualifier is not a registered key, the statement
							// resolves it to the table it refers to, and that table's alias is
							// tried instead.
							if (!tableCols.containsKey(name))
								name = TextUtil.normalize(statement.getResolvedTable(name).getAlias());
							if (tableCols.containsKey(name))
								for (SqlColumn col : tableCols.get(name))
									newcols.add(col);
						} else if (tableCols.size() > 0) {
							for (String tableName : tableOrder)
								for (SqlColumn col : tableCols.get(tableName))
									newcols.add(col);
						}
						continue;
					}
					newcols.add(sqlcol);
				}
				// Only a WHERE clause that is itself an EXISTS or IN subquery is rewritten; any
				// other condition tree is reused as it is.
				if (predicate instanceof SqlConditionExists) {
					SqlConditionExists subQuery = (SqlConditionExists) predicate;
					SqlQueryStatement query = subQuery.getSubQuery();
					query = rewriteStatement(query, virtCols, command, removeAllVirtual);
					predicate = new SqlConditionExists(query);
				} else if (predicate instanceof SqlConditionInSelect) {
					SqlConditionInSelect subQuery = (SqlConditionInSelect) predicate;
					SqlQueryStatement rightQuery = subQuery.getRightQuery();
					rightQuery = rewriteStatement(rightQuery, virtCols, command, removeAllVirtual);
					predicate = new SqlConditionInSelect(subQuery.getLeft(), rightQuery, subQuery.isAll(),
							subQuery.getOperator());
				}
				if (having instanceof SqlConditionExists) {
					SqlConditionExists subQuery = (SqlConditionExists) having;
					SqlQueryStatement sub = subQuery.getSubQuery();
					sub = rewriteStatement(sub, virtCols, command, removeAllVirtual);
					having = new SqlConditionExists(sub);
				} else if (having instanceof SqlConditionInSelect) {
					SqlConditionInSelect subQuery = (SqlConditionInSelect) having;
					SqlQueryStatement sub = subQuery.getRightQuery();
					sub = rewriteStatement(sub, virtCols, command, removeAllVirtual);
					having = new SqlConditionInSelect(subQuery.getLeft(), sub, subQuery.isAll(),
							subQuery.getOperator());
				}
			} else {
				return statement;
			}
			// The rebuilt select reuses order by, group by, parameters, limit, offset and the
			// distinct flag from the original, and the option is copied after construction.
			SqlSelectStatement s2 = new SqlSelectStatement(newcols, having, predicate, orderBy, groupBy,
					select.getEachGroupBy(), newtables, parameterList, fromLast, limitExpr, offsetExpr,
					statement.isDistinct(), statement.getDialectProcessor());
			s2.setOption(select.getOption());
			return s2;
		}
		// Both sides of a union are rewritten with the same column maps, and the union type is
		// kept.
		if (statement instanceof SqlSelectUnionStatement && needsRewrite(statement)) {
			SqlSelectUnionStatement union = (SqlSelectUnionStatement) statement;
			SqlQueryStatement left = rewriteStatement(union.getLeft(), virtCols, command, removeAllVirtual);
			SqlQueryStatement right = rewriteStatement(union.getRight(), virtCols, command, removeAllVirtual);
			SqlSelectUnionStatement s3 = new SqlSelectUnionStatement(left, union.getDialectProcessor());
			s3.setUnionType(union.getUnionType());
			s3.setRight(right);
			return s3;
		}
		return statement;
	}

	/**
	 * Table matcher passed to SqlUtilities.getTables when an unqualified wildcard is expanded. It
	 * accepts every part except Pivot and never unwinds. It builds a new SqlTable per part: nested
	 * joins keep alias and nested join, nested queries keep query and alias, and all other parts
	 * keep name and alias.
	 */
	static class TablePartMatcher implements ITableMatch {
		@Override
		public SqlTable create(SqlTable table, TablePartType part) {
			if (TablePartType.SimpleTable == part)
				return new SqlTable(table.getName(), table.getAlias());
			if (TablePartType.NestedJoin == part)
				return new SqlTable(table.getAlias(), table.getNestedJoin());
			if (TablePartType.NestedQuery == part)
				return new SqlTable(table.getQuery(), table.getAlias());
			if (TablePartType.JoinPart == part)
				return new SqlTable(table.getName(), table.getAlias());
			return new SqlTable(table.getName(), table.getAlias());
		}

		@Override
		public boolean unwind(SqlTable table, TablePartType part) {
			return false;
		}

		@Override
		public boolean accept(SqlTable table, TablePartType part) {
			return (part != TablePartType.Pivot);
		}
	}

	/**
	 * SqlModifier that keeps a ScopeContext in step with the traversal. It enters each statement,
	 * and switches to a child scope while walking a subquery column or a nested query table,
	 * restoring the parent afterwards. Wildcard columns in any collection are replaced by the
	 * columns the scope reports to a VisibleColumnCollector.
	 */
	static class ScopedQueryModifier extends SqlModifier {
		private ScopeContext scope;

		private VisibleColumnCollector collector;

		public ScopedQueryModifier(ScopeContext scope) {
			this.scope = scope;
			this.collector = new VisibleColumnCollector();
		}

		@Override
		public <T> SqlCollection<T> modifyCollection(SqlCollection<T> original) throws Exception {
			// A new collection is returned only when some element changed or a wildcard was found;
			// otherwise the original collection object comes back. Elements whose modified form is
			// null are dropped.
			SqlCollection<T> modified = new SqlCollection();
			boolean seenChanges = false;
			for (T t : original) {
				T m = (T) modifyObject(t);
				if (t != m)
					seenChanges = true;
				// The wildcard's own modified form is discarded; the collector is reset after each
				// wildcard so its columns do not carry over to the next one.
				if (t instanceof SqlWildcardColumn) {
					seenChanges = true;
					this.scope.visit((SqlColumn) t, this.collector);
					for (SqlColumn column : this.collector.getColumns())
						modified.add((T) column);
					this.collector.reset();
					continue;
				}
				if (m != null)
					modified.add(m);
			}
			return seenChanges ? modified : original;
		}

		@Override
		public SqlColumn modifyColumn(SqlColumn col) throws Exception {
			SqlColumn result = col;
			if (col instanceof SqlSubQueryColumn) {
				SqlSubQueryExpression subQuery = (SqlSubQueryExpression) ((SqlSubQueryColumn) col).getExpr();
				ScopeContext parent = this.scope;
				// The child scope enters the subquery before super.modifyColumn walks it, and the
				// parent scope is put back once that walk returns.
				this.scope = this.scope.child();
				this.scope.enterQuery(subQuery.getQuery());
				result = super.modifyColumn(col);
				this.scope = parent;
			} else {
				result = super.modifyColumn(col);
			}
			return result;
		}

		@Override
		public SqlTable modifyTable(SqlTable table) throws Exception {
			SqlTable result = table;
			if (table.isNestedQueryTable()) {
				ScopeContext parent = this.scope;
				this.scope = this.scope.child();
				this.scope.enterQuery(table.getQuery());
				result = super.modifyTable(table);
				this.scope = parent;
			} else {
				result = super.modifyTable(table);
			}
			return result;
		}

		@Override
		public boolean modifyStatement(SqlStatement stmt) throws Exception {
			// The scope enters the statement before the base class walks its parts.
			this.scope.enterStatement(stmt);
			return super.modifyStatement(stmt);
		}
	}

	/**
	 * Visitor that gathers every column whose info is neither marked IsPseudoColumn "true" nor
	 * hidden, qualified by the visited table. visitError records nothing and leaves the ignore
	 * flag untouched. getColumns returns the live collection, which reset clears in place.
	 */
	static class VisibleColumnCollector implements ColumnVisitor {
		private SqlCollection<SqlColumn> columns;

		public VisibleColumnCollector() {
			this.columns = new SqlCollection();
		}

		public void reset() {
			this.columns.clear();
		}

		public SqlCollection<SqlColumn> getColumns() {
			return this.columns;
		}

		@Override
		public void visitColumn(VisitContext ctx, SqlTable sqlTable, SqlColumn column, ColumnInfo info) {
			if (!TextUtil.areEqual(info.getExtraInfo("IsPseudoColumn"), "true")
					&& !info.getIsHidden())
				this.columns.add(new SqlGeneralColumn(sqlTable, info.getColumnName()));
		}

		@Override
		public void visitError(VisitContext ctx, SqlTable table, SqlColumn column, SqlException exc,
				boolean[] ignore) {
		}
	}
}
