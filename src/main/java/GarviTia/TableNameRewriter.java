/*
 * Rewrites the catalog and schema qualifiers on table references in a SQL statement, either
 * stripping them or filling them in, depending on the mode. rewrite splits unions into their
 * sides. For non-query statements it handles only the target table, plus an UPDATE's FROM tables.
 * For queries it first runs a StatementVisitor, then rewrites the select columns, each table with
 * its join chain, HAVING and WHERE. Table references are changed by the static helpers of the
 * nested ColumnRewriter, and column references inside expressions by a ColumnRewriter instance
 * applied through RewriteUtil. The setters pass catalog and schema on to that instance too, so
 * they should be called before rewrite.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;

final class TableNameRewriter extends SqlRewriter
{

	/**
	 * Column rule applied to select columns, HAVING, WHERE and join conditions; it is created once
	 * in the constructor and gets the same catalog and schema through the setters.
	 */
	private ColumnRewriter rewriter;
	private int mode;
	private String catalog = null;
	/**
	 * Used when qualifying tables; the column rule's schema starts as null instead, so until
	 * setSchema is called, tables get "DefaultSchema" while column prefixes get a null schema.
	 */
	private String schema = "DefaultSchema";

	/**
	 * Modes 1 and 2 remove qualifiers, modes 3 to 5 add or replace them; MODE_DEFAULT matches no
	 * branch in ColumnRewriter.matches, so a rule built with it leaves every column unchanged.
	 */
	public static final int MODE_STRIP_ALL = 1;
	public static final int MODE_STRIP_CATALOG = 2;
	public static final int MODE_QUALIFY_SOURCE = 3;
	public static final int MODE_QUALIFY_ALL = 4;
	public static final int MODE_REPLACE_SCHEMA = 5;
	public static final int MODE_DEFAULT = 6;

	public TableNameRewriter(SqlRewriter next, int mode)
	{
		super(next, null);
		this.mode = mode;
		// Only STRIP_ALL gives its mode to the column rule, so under STRIP_CATALOG the select-list
		// loop below runs but changes no column.
		if (mode == MODE_STRIP_ALL)
			rewriter = new ColumnRewriter(mode);
		else
			rewriter = new ColumnRewriter(MODE_DEFAULT); // retains any column references with table prefixes.
	}

	public TableNameRewriter setCatalog(String catalog) {
		this.catalog = catalog;
		rewriter.setCatalog(catalog);
		return this;
	}

	public TableNameRewriter setSchema(String schema) {
		this.schema = schema;
		rewriter.setSchema(schema);
		return this;
	}

	@Override
	public void rewrite(SqlStatement subject, IDataMetadata metadata) throws Exception
	{
		// Recursion also covers unions nested on either side.
		if (subject instanceof SqlSelectUnionStatement)
		{
			// If this is a union, rewrite table names on both sides.
			rewrite(((SqlSelectUnionStatement) subject).getLeft(), metadata);
			rewrite(((SqlSelectUnionStatement) subject).getRight(), metadata);
			return;
		}

		if ((!(subject instanceof SqlQueryStatement)) && (subject.getTable() != null))
		{
			// Non-query statements only get their target table (and UPDATE's FROM tables) rewritten.
			if (mode == MODE_STRIP_ALL || mode == MODE_STRIP_CATALOG)
				subject.setTable(ColumnRewriter.stripQualifiers(mode, subject.getTable()));
			else
				subject.setTable(ColumnRewriter.applyQualifiers(mode, subject.getTable(), this.catalog, this.schema));

			// An UPDATE's FROM tables go through rewriteTable, so their join chains and nested
			// joins are rewritten as well.
			if (subject instanceof SqlUpdateStatement)
			{
                SqlCollection<SqlTable> fromClause = ((SqlUpdateStatement) subject).getFromClause();
				if (fromClause != null && fromClause.size() > 0)
				{
                    // The results go into a new collection, which then replaces the old clause,
                    // instead of changing the list being iterated.
                    fromClause = new SqlCollection<SqlTable>();
					for (SqlTable table : ((SqlUpdateStatement) subject).getFromClause())
					{
						fromClause.add(rewriteTable(table));
					}

					((SqlUpdateStatement) subject).setFromClause(fromClause);
				}
			}
			return;
		}

		// The visitor runs before the checks below; a query with no table stops after this step.
		subject.accept(new StatementVisitor(this, next, metadata));

		if (subject.getTable() == null)
			return;

		// Any query statement that reaches this point is assumed to be a select.
		SqlSelectStatement stmt = (SqlSelectStatement) subject;

		SqlCollection<SqlColumn> columns = stmt.getColumns();
        SqlCollection<SqlColumn> newColumns = new SqlCollection<SqlColumn>();

		if (mode == MODE_STRIP_ALL || mode == MODE_STRIP_CATALOG)
		{
			for (SqlColumn column : columns)
			{
				newColumns.add((SqlColumn) RewriteUtil.rewrite(column, null, rewriter));
			}
			stmt.setColumns(newColumns);
		}

		// update main table reference
		for (int i = 0; i < stmt.getTables().size(); i++)
		{
			// Each table is replaced in place, and the first one also becomes the statement's main
			// table, so the two stay in step.
			SqlTable stbl = rewriteTable(stmt.getTables().get(i));
			stmt.getTables().set(i, stbl);
			if (0 == i)
			{

				// set first table
				stmt.setTable(stbl);
			}
		}

		// having clauses
		if (stmt.getHavingClause() != null)
		{
			SqlExpression newHaving = (SqlExpression) RewriteUtil.rewrite(stmt.getHavingClause(), null, rewriter);
			// The setter is called only when the rule returned a new node, because unchanged
			// expressions come back as the same object.
			if (newHaving != stmt.getHavingClause())
			{
				stmt.setHavingClause((SqlConditionNode) newHaving);
			}
		}

		// where clauses
		if (stmt.getCriteria() != null)
		{
			SqlExpression newCriteria = (SqlExpression) RewriteUtil.rewrite(stmt.getCriteria(), null, rewriter);
			if (newCriteria != stmt.getCriteria())
			{
				stmt.setCriteria((SqlConditionNode) newCriteria);
			}
		}
	}

	/**
	 * Qualifies the table itself, rewrites any nested join by wrapping it in an empty select and
	 * calling rewrite again, then walks the join chain and rewrites each joined table and
	 * condition.
	 */
	private SqlTable rewriteTable(SqlTable table) throws Exception
	{
		SqlTable newTable;
		if (mode == MODE_STRIP_ALL || mode == MODE_STRIP_CATALOG)
			newTable = ColumnRewriter.stripQualifiers(mode, table);
		else
			newTable = ColumnRewriter.applyQualifiers(mode, table, this.catalog, this.schema);
		if (newTable.getNestedJoin() != null)
		{
			// A temporary select with an empty column list lets the full query path run on the
			// nested join; metadata is passed as null.
			SqlSelectStatement selectStatement = new SqlSelectStatement(null);
			selectStatement.setTable(newTable.getNestedJoin());
			selectStatement.setColumns(new SqlCollection<SqlColumn>());
			rewrite(selectStatement, null);

			// The table is rebuilt only if the nested rewrite produced a different table object.
			if (newTable.getNestedJoin() != selectStatement.getTable())
			{
				newTable = new SqlTable(null, null, newTable.getName(), newTable.getAlias(), newTable.getJoin(),
						selectStatement.getTable(), null, null, newTable.getCrossApply(), newTable.getPivot());
			}
		}
		// rewrite each joined table and its join condition
		for (SqlJoin join = newTable.getJoin(); join != null; join = join.getTable().getJoin())
		{

			// The loop moves forward through join.getTable().getJoin() on the original join, so it
			// follows the original chain even after joins in newTable have been replaced.
			SqlTable oldJoinTable = join.getTable();
			SqlConditionNode oldCondition = join.getCondition();
			SqlConditionNode newCondition = (SqlConditionNode) RewriteUtil.rewrite(oldCondition, null, rewriter);
			SqlTable newJoinTable;
			if (mode == MODE_STRIP_ALL || mode == MODE_STRIP_CATALOG)
				newJoinTable = ColumnRewriter.stripQualifiers(mode, oldJoinTable);
			else
				newJoinTable = ColumnRewriter.applyQualifiers(mode, oldJoinTable, this.catalog, this.schema);

			SqlJoin currentJoin = join;
			// For example, under QUALIFY_SOURCE a join to a source table t gets its schema added,
			// so a new SqlJoin with the same type and flags is put in place of the old one.
			if (newJoinTable != oldJoinTable || newCondition != oldCondition)
			{

				currentJoin = new SqlJoin(join.getJoinType(), newJoinTable, newCondition, join.isEach(), join.hasOuter());
				newTable = RewriteUtil.replaceJoin(newTable, join, currentJoin);
			}

			// The nested join is read from the old table, because both qualifier helpers build new
			// tables with no nested join.
			if (oldJoinTable.getNestedJoin() != null)
			{
				SqlSelectStatement selectStatement = new SqlSelectStatement(null);
				selectStatement.setColumns(new SqlCollection<SqlColumn>());
				selectStatement.setTable(oldJoinTable.getNestedJoin());
				rewrite(selectStatement, null);

				if (oldJoinTable.getNestedJoin() != selectStatement.getTable())
				{
					SqlTable finalJoinTable = new SqlTable(newJoinTable.getCatalog(), newJoinTable.getSchema(), newJoinTable.getName(),
							newJoinTable.getAlias(), newJoinTable.getJoin(), selectStatement.getTable(), null, null,
							newJoinTable.getCrossApply(), newJoinTable.getPivot());

					// currentJoin is the join that is in the chain at this point, either the
					// original or the one installed just above.
					newTable = RewriteUtil.replaceJoin(newTable, currentJoin, new SqlJoin(join.getJoinType(), finalJoinTable,
							newCondition, join.isEach(), join.hasOuter()));
				}
			}
		}
		return newTable;
	}

	/**
	 * RewriteUtil calls matches to choose columns, then rewrite to build the replacement.
	 */
	static class ColumnRewriter implements ExpressionRule
	{

		private int mode;
		private String catalog = null;
		private String schema = null;

		public ColumnRewriter(int mode)
		{
			this.mode = mode;
		}
		public void setCatalog(String catalog) {
			this.catalog = catalog;
		}
		public void setSchema(String schema) {
			this.schema = schema;
		}

		@Override
		public boolean matches(SqlExpression value, SqlExpression parent)
		{

			// Only general columns that carry a table can match; other expressions are left to
			// RewriteUtil's traversal.
			if (!(value instanceof SqlGeneralColumn))
				return false;

			SqlTable table = ((SqlGeneralColumn) value).getTable();

			// If QUALIFY ALL mode, it matches columns whose table lacks a catalog or a schema.
			if (table != null
					&& (table.getCatalog() == null || table.getSchema() == null)
					&& mode == TableNameRewriter.MODE_QUALIFY_ALL)
			{
				// Example: a column on a table with schema s and no catalog matches here but not
				// under QUALIFY_SOURCE.
				return true;
			}
			// If QUALIFY SOURCE mode, it matches columns whose table is not
			// already qualified with a schema or catalog
			else if (table != null
					&& table.getCatalog() == null
					&& table.getSchema() == null
					&& mode == TableNameRewriter.MODE_QUALIFY_SOURCE)
			{
				return true;
			}
			// If STRIP ALL or STRIP CATALOG mode, it matches all columns with a non-null
			// table.
			else if (table != null
					&& (mode == TableNameRewriter.MODE_STRIP_ALL ||
					mode == TableNameRewriter.MODE_STRIP_CATALOG))
			{
				return true;
			}
			// REPLACE_SCHEMA and DEFAULT never match, so in those modes column prefixes stay as
			// written.
			return false;
		}

		@Override
		public SqlExpression rewrite(SqlExpression column, SqlExpression parent)
		{
			// The cast relies on matches having accepted only SqlGeneralColumn values.
			SqlGeneralColumn scol = (SqlGeneralColumn) column;

			SqlTable newTable;
			if(mode == TableNameRewriter.MODE_STRIP_ALL || mode == TableNameRewriter.MODE_STRIP_CATALOG)
				newTable = stripQualifiers(mode, scol.getTable());
			else
				newTable = applyQualifiers(mode, scol.getTable(), this.catalog, this.schema);

			// The static helpers return the same object when nothing applies, so identity shows
			// whether anything changed.
			if (newTable != scol.getTable())
			{
				return (new SqlGeneralColumn(newTable, scol.getColumnName(), scol.getAlias(), scol.getValueExpr(),
						scol.hasAlias()));
			}
			return column;
		}

		/**
		 * Example: cat.sch.t becomes sch.t under STRIP_CATALOG and t under STRIP_ALL; sch.t stays
		 * as it is under STRIP_CATALOG; any other mode returns the table unchanged.
		 */
		public static SqlTable stripQualifiers(int mode, SqlTable table)
		{
			if (table.getCatalog() == null && table.getSchema() == null)
				return table;

			if (table.getCatalog() != null)
			{
				if (mode == TableNameRewriter.MODE_STRIP_ALL)
				{
					return new SqlTable(null, null, table.getName(), table.getAlias(), table.getJoin(), null, null, null,
							table.getCrossApply(), table.getPivot());
				} else if (mode == MODE_STRIP_CATALOG)
				{
					return new SqlTable(null, table.getSchema(), table.getName(), table.getAlias(), table.getJoin(), null, null, null,
							table.getCrossApply(), table.getPivot());
				}
			}
			else if (table.getSchema() != null) {
				if (mode == MODE_STRIP_ALL) {
					return new SqlTable(null, null, table.getName(), table.getAlias(), table.getJoin(), null, null, null,
							table.getCrossApply(), table.getPivot());
				}
			}
			return table;
		}

		/**
		 * Tables that already have a catalog are returned unchanged; unqualified tables are
		 * changed only when isSourceTable is true.
		 */
		public static SqlTable applyQualifiers(int mode, SqlTable table, String catalog, String schema){

			// For a schema-only table, QUALIFY_ALL keeps the table's own schema and only adds the
			// catalog, while REPLACE_SCHEMA replaces the schema with the configured one.
			if(table.getCatalog() == null && table.getSchema() != null){
				if(mode == TableNameRewriter.MODE_QUALIFY_ALL){
					return new SqlTable(catalog, table.getSchema(), table.getName(), table.getAlias(), table.getJoin(), null, null, null,
							table.getCrossApply(), table.getPivot());
				} else if(mode == MODE_REPLACE_SCHEMA) {
					return new SqlTable(catalog, schema, table.getName(), table.getAlias(), table.getJoin(), null, null, null,
							table.getCrossApply(), table.getPivot());
				}
			} else if(table.getCatalog() == null && table.getSchema() == null && table.isSourceTable()) {
				if(mode == MODE_QUALIFY_ALL) {
					return new SqlTable(catalog, schema, table.getName(), table.getAlias(), table.getJoin(), null, null, null,
							table.getCrossApply(), table.getPivot());
				} else if(mode == MODE_QUALIFY_SOURCE) {
					// QUALIFY_SOURCE adds only the configured schema and leaves the catalog null,
					// even if a catalog was set.
					return new SqlTable(null, schema, table.getName(), table.getAlias(), table.getJoin(), null, null, null,
							table.getCrossApply(), table.getPivot());
				}
			}
			return table;
		}
	}
}
