/*
 * Parses whole statements with SqlParser.Parse and checks the statement type, the model class and
 * the key parts of each kind. Covered are select clauses and unions, FROM forms, data-changing
 * statements including the temp-table forms, DDL and session statements, error positions, and
 * SqlModifier rewriting a parsed tree in place. Trees are printed with ExpressionParserTest.tree.
 */
package cdata.sql;

import static cdata.sql.ExpressionParserTest.tree;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest {

	/**
	 * Checks the reported statement type and then casts the statement, so a wrong model class
	 * fails at the cast.
	 */
	static <T> T parse(String sql, StatementType type, Class<T> kind) throws Exception {
		SqlParser p = SqlParser.Parse(sql);
		assertEquals(type, p.getStatementType());
		return kind.cast(p.getStatement());
	}

	/**
	 * Joins the printed expressions with commas and adds a column's alias after a space when it
	 * has one.
	 */
	static String names(SqlCollection<? extends SqlExpression> list) {
		StringBuilder sb = new StringBuilder();
		for (SqlExpression e : list) {
			sb.append(sb.length() == 0 ? "" : ",").append(tree(e)).append(e instanceof SqlColumn && ((SqlColumn) e).hasAlias() ? " " + ((SqlColumn) e).getAlias() : "");
		}
		return sb.toString();
	}

	@Test
	void selectClauses() throws Exception {
		// ORDER BY, LIMIT and OFFSET after the second branch belong to the union itself and not to
		// either select.
		SqlSelectUnionStatement u = parse("WITH c (x) AS (SELECT a FROM t) SELECT DISTINCT x AS y, COUNT(*) n, 'k' FROM c "
				+ "WHERE x > ? GROUP EACH BY x HAVING COUNT(*) > 1 UNION ALL SELECT b, 1, ? FROM s ORDER BY 1 DESC NULLS FIRST LIMIT 5 OFFSET 10",
				StatementType.SELECT, SqlSelectUnionStatement.class);
		assertEquals(UnionType.UNION_ALL, u.getUnionType());
		SqlSelectStatement s = (SqlSelectStatement) u.getLeft();
		assertEquals("c", s.getWithClause().get(0).getName());
		assertTrue(s.isDistinct() && s.getEachGroupBy());
		// The alias is picked up both with AS (x AS y) and without it (COUNT(*) n).
		assertEquals("x y,COUNT(*) n,'k'", names(s.getColumns()));
		assertEquals("BIGGER(x,@p1)", tree(s.getCriteria()));
		assertEquals("BIGGER(COUNT(*),1)", tree(s.getHavingClause()));
		SqlOrderSpec o = u.getOrderBy().get(0);
		// getOrder false means DESC here. NULLS FIRST sets both the nulls flag and the nulls-first
		// flag.
		assertTrue(!o.getOrder() && o.isNullsFirst() && o.hasNulls());
		assertEquals("5 10", tree(u.getLimitExpr()) + " " + tree(u.getOffsetExpr()));
		// The union's parameter list counts the ? from both branches.
		assertEquals(2, u.getParameterList().size());
		assertTrue(parse("SELECT a INTO n FROM t", StatementType.SELECT, SqlSelectIntoStatement.class).getIntoTable() != null);
	}

	@Test
	void fromClauseForms() throws Exception {
		// The five comma-separated FROM items are the joined chain starting at t, the derived
		// table d, the table function with its CROSS APPLY, the PIVOT and the UNPIVOT.
		SqlSelectStatement s = parse("SELECT * FROM [cat].[sch].[t] a LEFT OUTER JOIN EACH u ON a.k = u.k JOIN (v CROSS JOIN w) nj ON 1 = 1, "
				+ "(SELECT 1 AS one) AS d, fn(1, ?) f (c1, c2) CROSS APPLY split(a.x) WITH (p INT) AS ca, "
				+ "p PIVOT (SUM(amt) FOR yr IN ([2019], [2020])) pv, q UNPIVOT (v FOR col IN (c1, c2)) up",
				StatementType.SELECT, SqlSelectStatement.class);
		SqlCollection<SqlTable> t = s.getTables();
		assertEquals(5, t.size());
		assertEquals("cat.sch.t a", t.get(0).getFullName() + " " + t.get(0).getAlias());
		SqlJoin left = t.get(0).getJoin();
		assertTrue(left.getJoinType() == JoinType.LEFT && left.hasOuter() && left.isEach());
		// Joins form a chain: the inner join hangs off the table of the LEFT join, and the CROSS
		// join sits inside the parenthesised nested table.
		SqlJoin inner = left.getTable().getJoin();
		assertEquals(JoinType.INNER, inner.getJoinType());
		assertEquals(JoinType.CROSS, inner.getTable().getNestedJoin().getJoin().getJoinType());
		SqlCollection<SqlJoin> joins = new SqlCollection<SqlJoin>();
		GarviTia.ExpressionUtils.collectJoins(joins, t.get(0));
		// collectJoins walks that chain, including the nested table, and finds three joins: LEFT,
		// INNER and CROSS.
		assertEquals(3, joins.size());
		assertTrue(t.get(1).isNestedQueryTable() && t.get(1).getAlias().equals("d"));
		SqlTableValues f = t.get(2).getTableValueFunction();
		// fn has two argument values and the two column names from the list after its alias f.
		assertEquals("fn f 2 2", f.getName() + " " + f.getAlias() + " " + f.getValues().size() + " " + f.getColumns().size());
		assertEquals("ca p", t.get(2).getCrossApply().getAlias() + " " + t.get(2).getCrossApply().getColumnDefinitions().get(0).ColumnName);
		SqlPIVOT pv = t.get(3).getPivot();
		assertEquals("PIVOT SUM yr 2 pv", pv.getType() + " " + pv.getValueColumn().getColumnName() + " " + pv.getPivotColumn().getColumnName() + " " + pv.getColumnList().length + " " + pv.getAlias());
		assertEquals(PIVOTType.UNPIVOT, t.get(4).getPivot().getType());
		assertEquals(1, s.getParameterList().size());
	}

	@Test
	void dataStatementsTheProjectGenerates() throws Exception {
		// Temp-table names containing @ and # are read inside brackets as a single name.
		SqlInsertStatement i = parse("INSERT INTO [t] ([a]) SELECT [a] FROM [t@INSERT#Temp]", StatementType.INSERT, SqlInsertStatement.class);
		assertEquals("t@INSERT#Temp", i.getSelect().getTable().getName());
		SqlUpdateStatement u = parse("UPDATE [dbo].[t] ([a], [b]) SELECT [a], [b] FROM [dbo].[t@UPDATE#Temp]", StatementType.UPDATE, SqlUpdateStatement.class);
		assertEquals("dbo t a,b", u.getTable().getSchema() + " " + u.getTable().getName() + " " + names(u.getColumns()));
		assertNotNull(u.getSelect());
		// EXISTS followed by a bare SELECT is stored as the statement's select and leaves the
		// criteria empty. With parentheses it becomes an EXISTS condition.
		SqlDeleteStatement d = parse("DELETE FROM [t] WHERE EXISTS SELECT [a] FROM [t@DELETE#Temp]", StatementType.DELETE, SqlDeleteStatement.class);
		assertTrue(d.getCriteria() == null && d.getSelect() != null);
		assertTrue(parse("DELETE FROM t WHERE EXISTS (SELECT 1)", StatementType.DELETE, SqlDeleteStatement.class).getCriteria() instanceof SqlConditionExists);
		assertNotNull(parse("UPSERT INTO [t] ([a]) SELECT [a] FROM [t@UPSERT#Temp]", StatementType.UPSERT, SqlUpsertStatement.class).getSelect());
		SqlCacheStatement c = parse("CACHE [c] SELECT * FROM [t]", StatementType.CACHE, SqlCacheStatement.class);
		assertEquals("c t", c.getTable().getName() + " " + c.getCacheStatement().getTable().getName());
		SqlCheckCacheStatement k = parse("CHECKCACHE [c] AGAINST (SELECT * FROM [t] WHERE x = ?) WITH REPAIR START '2020-01-01' SKIP DELETED",
				StatementType.CHECKCACHE, SqlCheckCacheStatement.class);
		assertEquals("c t", k.getTable().getName() + " " + k.getSourceTable().getName());
		assertTrue(k.isWithRepair() && k.isSkipDeleted() && !k.isSkipModified() && k.getStartDate() != null && k.getEndDate() == null);
		assertEquals(1, k.getParameterList().size());
	}

	@Test
	void dataStatementsWritten() throws Exception {
		// A trailing semicolon is accepted. The ? in each row is counted, so two rows give two
		// parameters.
		SqlInsertStatement i = parse("INSERT INTO t (a, b) VALUES (1, ?), (?, 'x');", StatementType.INSERT, SqlInsertStatement.class);
		assertEquals("a,b 2 2", names(i.getColumns()) + " " + i.getValues().size() + " " + i.getParameterList().size());
		assertEquals("1", tree(i.getColumns().get(0).getValueExpr()));
		// A row with fewer values than listed columns is rejected.
		assertThrows(Exception.class, () -> SqlParser.Parse("INSERT INTO t (a, b) VALUES (1)"));
		SqlUpdateStatement u = parse("UPDATE t SET a = ?, b = b + 1 FROM t JOIN u ON t.k = u.k WHERE c = ?", StatementType.UPDATE, SqlUpdateStatement.class);
		assertEquals("a,b 1 2", names(u.getColumns()) + " " + u.getFromClause().size() + " " + u.getParameterList().size());
		assertEquals("+(b,1)", tree(u.getColumns().get(1).getValueExpr()));
		SqlUpdateStatement us = parse("UPDATE t (a, b) = SELECT 1, x + 1 FROM u", StatementType.UPDATE, SqlUpdateStatement.class);
		assertEquals("a,b", names(us.getColumns()));
		// GETDELETED is parsed into the same model class as DELETE but reports its own statement
		// type.
		SqlDeleteStatement g = parse("GETDELETED FROM t WHERE d > '2020-01-01'", StatementType.GETDELETED, SqlDeleteStatement.class);
		assertEquals("BIGGER(d,'2020-01-01')", tree(g.getCriteria()));
	}

	@Test
	void definitionStatements() throws Exception {
		SqlDropStatement d = parse("DROP TABLE IF EXISTS [s].[t]", StatementType.DROP, SqlDropStatement.class);
		assertEquals("TABLE true s.t", d.dropTargetType() + " " + d.isIfExists() + " " + d.getTable().getFullName());
		assertEquals("VIEW", parse("DROP VIEW v", StatementType.DROP, SqlDropStatement.class).dropTargetType());
		// When the object kind is left out, DROP defaults to TABLE.
		assertEquals("TABLE", parse("DROP t", StatementType.DROP, SqlDropStatement.class).dropTargetType());
		assertTrue(alter("ALTER TABLE t ADD COLUMN c VARCHAR(20) NOT NULL, e INT") instanceof AddColumnAction);
		// A comma-separated list of names drops every listed column.
		assertEquals(2, alter("ALTER TABLE t DROP COLUMN a, b").getColumnDefinitions().size());
		assertEquals("30", alter("ALTER TABLE t ALTER COLUMN c VARCHAR(30)").getColumnDefinitions().get(0).ColumnSize);
		assertEquals("b", ((ReNameColumnAction) alter("ALTER TABLE t RENAME COLUMN a TO b")).getColumnTo().getColumnName());
		assertEquals("n", ((ReNameTableAction) alter("ALTER TABLE t RENAME TO n")).getNameToTable().getName());
		SqlCreateTableStatement c = parse("CREATE GLOBAL TEMPORARY TABLE IF NOT EXISTS t (a INT PRIMARY KEY, b DECIMAL(8,3)) ON COMMIT PRESERVE ROWS",
				StatementType.CREATE, SqlCreateTableStatement.class);
		assertEquals("GLOBAL TEMPORARY true 2 PRESERVE", c.getTableType() + " " + c.getCreateIfNotExists() + " " + c.getColumnDefinitions().size() + " " + c.getCommitType());
		assertNotNull(parse("CREATE TABLE t2 AS SELECT * FROM t", StatementType.CREATE, SqlCreateTableStatement.class).getSubQuery());
		SqlCreateViewStatement v = parse("CREATE LOCAL VIEW v (x, y) AS SELECT a, b FROM t", StatementType.CREATE, SqlCreateViewStatement.class);
		assertTrue(v.isLocalView() && v.getColumns().size() == 2);
		assertNotNull(parse("ALTER VIEW v AS SELECT 1", StatementType.ALTER, SqlAlterViewStatement.class).getViewQuery());
		assertEquals("p", parse("CALL p(?, 1)", StatementType.CALL, SqlCallSPStatement.class).getSPName());
		parse("COMMIT", StatementType.COMMIT, SqlCommitStatement.class);
		assertEquals("db", parse("USE [db]", StatementType.USE, SqlUseStatement.class).getDatabaseName());
	}

	/**
	 * Parses an ALTER TABLE and returns its action, whose subclass shows the kind of change.
	 */
	static AlterTableAction alter(String sql) throws Exception {
		return parse(sql, StatementType.ALTER, SqlAlterTableStatement.class).getAlterTableAction();
	}

	@Test
	void malformedStatementsFailWithTheirPosition() {
		// Positions are 0-based character offsets. Offset 19 is the extra x after the alias t2,
		// and offset 21 is the end of input after a WHERE with nothing following it.
		assertTrue(assertThrows(Exception.class, () -> SqlParser.Parse("selec * from t")).getMessage().contains("position 0"));
		assertTrue(assertThrows(Exception.class, () -> SqlParser.Parse("SELECT a FROM t t2 x")).getMessage().contains("position 19"));
		assertTrue(assertThrows(Exception.class, () -> SqlParser.Parse("SELECT a FROM t WHERE")).getMessage().contains("position 21"));
		// A bare column name is not accepted as a CALL argument, and an extra token after USE db
		// is rejected.
		assertThrows(Exception.class, () -> SqlParser.Parse("CALL p(a)"));
		assertThrows(Exception.class, () -> SqlParser.Parse("USE db x"));
	}

	@Test
	void modifierReplacesDropsAndKeepsNodes() throws Exception {
		SqlParser p = SqlParser.Parse("SELECT a, f(b) FROM t JOIN u ON t.k = u.k WHERE a = 1 AND drop = 2 ORDER BY b");
		SqlStatement before = p.getStatement();
		SqlModifier renameB = new SqlModifier() {
			@Override
			public SqlColumn modifyColumn(SqlColumn col) throws Exception {
				// Only the unqualified b is replaced, in the select list, inside f(b) and in ORDER
				// BY. Returning null for the column named drop removes it.
				if (col.equals("b") && col.getTable() == null)
					return new SqlGeneralColumn("bb");
				return col.equals("drop") ? null : super.modifyColumn(col);
			}

			@Override
			public SqlConditionNode modifyCondition(SqlConditionNode c) throws Exception {
				// Returning null drops the whole drop = 2 criterion. The AND then collapses to its
				// other side, EQUAL(a,1).
				if (c instanceof SqlCriteria && tree(((SqlCriteria) c).getLeft()).equals("drop"))
					return null;
				return super.modifyCondition(c);
			}
		};
		// modify reports that something changed. The statement object stays the same because the
		// tree is rewritten in place.
		assertTrue(renameB.modify(p));
		SqlSelectStatement s = (SqlSelectStatement) p.getStatement();
		assertSame(before, s);
		assertEquals("a,f(bb)", names(s.getColumns()));
		assertEquals("EQUAL(a,1)", tree(s.getCriteria()));
		assertEquals("bb", tree(s.getOrderBy().get(0).getExpr()));
		SqlTable t = s.getTables().get(0);
		// A modifier that overrides nothing reports no change and leaves even the table node as
		// the same instance.
		assertFalse(new SqlModifier() {
		}.modify(p));
		assertSame(t, s.getTables().get(0));
	}
}
