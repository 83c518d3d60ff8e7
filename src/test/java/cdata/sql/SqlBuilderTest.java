/*
 * Checks that SqlBuilder turns a statement model back into SQL text. It covers exact round trips
 * in the default builder's bracketed form, how printed parameters line up with the statement's
 * parameter list, and statements built in code being read back through the parser. The default,
 * Sqlite and OdbcDialect builders are compared, mainly on identifier quoting and parameter
 * markers.
 */
package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GarviTia.OdbcDialect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SqlBuilderTest {

	/**
	 * Parses one statement and returns only its model.
	 */
	private static SqlStatement parse(String sql) throws Exception {
		return SqlParser.Parse(sql).getStatement();
	}

	/**
	 * Each text is in the default builder's own form, so parsing and building it gives it back:
	 * nothing is lost or changed on the way through the model, and the text parses again.
	 */
	@ParameterizedTest
	@ValueSource(strings = {
		"SELECT DISTINCT [x].[a], COUNT([b]) AS [n] FROM [s].[t] AS [x] LEFT OUTER JOIN [u] ON [x].[id] = [u].[id]"
			+ " WHERE [a] > @p1 AND ([b] LIKE 'x''%' OR [c] IS NULL) GROUP BY [x].[a] HAVING COUNT([b]) > 1"
			+ " ORDER BY [a] DESC LIMIT 10 OFFSET 5",
		"SELECT [a], CASE WHEN [a] = 1 THEN 'one' ELSE 'other' END AS [c], ([a] + 2) * 3 - [b] FROM [t]"
			+ " WHERE [a] IN (1, 2) AND [b] BETWEEN 1 AND 5 AND NOT ([c] = @name) AND EXISTS (SELECT * FROM [u])",
		"SELECT [a] FROM [t] UNION ALL SELECT [a] FROM [u] ORDER BY [a] ASC",
		"SELECT [a] FROM [t] UNION (SELECT [a] FROM [u] UNION ALL SELECT [a] FROM [v])",
		"SELECT [q].* FROM (SELECT [a] FROM [t]) AS [q], [u] WHERE [q].[a] IN (SELECT [a] FROM [u])",
		"INSERT INTO [t] ([a], [b]) VALUES (@p1, 'x'), (2.5, NULL)",
		"INSERT INTO [t] ([a]) SELECT [a] FROM [u]",
		"UPSERT INTO [t] ([a]) VALUES (1)",
		"UPDATE [t] SET [a] = @x, [b] = [b] + 1 WHERE [c] = 'y'",
		"DELETE FROM [t] WHERE [a] <> 1",
		"DROP TABLE [t]",
		"CREATE TABLE [t] ([id] INTEGER NOT NULL, [v] VARCHAR(20), PRIMARY KEY([id]))",
		"ALTER TABLE [t] ADD COLUMN [c] DECIMAL(10, 2)",
		"ALTER TABLE [t] DROP COLUMN [c]",
		"ALTER TABLE [t] ALTER COLUMN [c] VARCHAR(10)",
		"ALTER TABLE [t] RENAME COLUMN [a] TO [b]",
		"ALTER TABLE [t] RENAME TO [u]",
		"CACHE [c] SELECT * FROM [t]",
		"CHECKCACHE [c] AGAINST [t] WITH REPAIR"
	})
	void rebuildsEachStatementKind(String sql) throws Exception {
		// The text must survive both the builder and the model's own toString, so the two printers
		// are held to the same output.
		SqlStatement stmt = parse(sql);
		assertEquals(sql, SqlBuilder.createBuilder().build(stmt));
		assertEquals(sql, stmt.toString());
	}

	/**
	 * ConnectionWrapper binds the parameter list in order to the ? markers the builder prints: the
	 * two must agree wherever the parameters stand.
	 */
	@ParameterizedTest
	@ValueSource(strings = {
		"SELECT a FROM t ORDER BY a OFFSET ? LIMIT ?",
		"UPDATE t SET a = ? FROM t JOIN u ON u.x = ? WHERE c = ?",
		"CREATE TABLE t AS SELECT a FROM u WHERE b = ?",
		"WITH x AS (SELECT a FROM t WHERE b = ?) SELECT (SELECT ? FROM u), a FROM x WHERE a IN (SELECT ? FROM v) LIMIT ?"
	})
	void printsParametersInTheOrderOfTheList(String sql) throws Exception {
		// Each ? in the input becomes @p1, @p2 and so on in the list, in the order the parser
		// collected them.
		SqlStatement stmt = parse(sql);
		StringBuilder listed = new StringBuilder();
		for (SqlExpression p : stmt.getParameterList()) {
			listed.append(((SqlValueExpression) p).getParameterName()).append(' ');
		}
		StringBuilder printed = new StringBuilder();
		// Splitting on spaces, commas and parentheses separates each @pN marker as its own word.
		// Only words starting with @p are kept, in printed order.
		for (String word : SqlBuilder.createBuilder().build(stmt).split("[ ,()]+")) {
			printed.append(word.startsWith("@p") ? word + " " : "");
		}
		// If the builder printed clauses such as OFFSET and LIMIT, or a CTE and a subquery, in a
		// different order from how the parser collected their parameters, the two sequences would
		// differ here.
		assertEquals(printed.toString(), listed.toString());
	}

	/** A statement made in code, as BulkRows makes it, comes back with its keys and sizes. */
	@Test
	void createTableMadeInCodeParsesBack() throws Exception {
		// A CREATE TABLE with a catalog, schema and table name and two VARCHAR(20) columns, where
		// only id is marked as a key.
		SqlCreateTableStatement create = new SqlCreateTableStatement(null);
		create.setTable(new SqlTable("cat", "sch", "t"));
		SqlCollection<SqlColumnDefinition> defs = new SqlCollection<SqlColumnDefinition>();
		for (String name : new String[] { "id", "v" }) {
			SqlColumnDefinition def = new SqlColumnDefinition();
			def.ColumnName = name;
			def.DataType = "VARCHAR";
			def.ColumnSize = "20";
			def.IsKey = name.equals("id");
			defs.add(def);
		}
		create.setColumnDefinition(defs);
		SqlBuilder[] builders = { SqlBuilder.createBuilder(), SqlBuilder.createBuilder("Sqlite"),
				SqlBuilder.createBuilder(new OdbcDialect()) };
		for (SqlBuilder builder : builders) {
			String sql = builder.build(create);
			// Whatever quoting each builder uses, the parser must read the output back with the
			// same three-part name, sizes and key flags.
			SqlCreateTableStatement back = (SqlCreateTableStatement) parse(sql);
			assertEquals("cat.sch.t", back.getTable().getFullName());
			assertEquals("v", back.getColumnDefinitions().get(1).ColumnName);
			assertEquals("20", back.getColumnDefinitions().get(1).ColumnSize);
			assertTrue(back.getColumnDefinitions().get(0).IsKey);
			assertFalse(back.getColumnDefinitions().get(1).IsKey);
		}
	}

	/** Names holding quotes, dots and brackets are quoted whole and read back unchanged. */
	@Test
	void quotesNamesInTheThreeBuilders() throws Exception {
		// The name contains every quoting character at once, so each builder's escaping is
		// exercised.
		String name = "a]b.c\"d[e";
		SqlSelectStatement select = new SqlSelectStatement(null);
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		columns.add(new SqlGeneralColumn(name));
		select.setColumns(columns);
		select.setTable(new SqlTable((String) null, "s.x", name));
		select.setCriteria(new SqlCriteria(new SqlGeneralColumn("k"), ComparisonType.EQUAL, new SqlValueExpression("@p1")));
		// Brackets escape a closing bracket by doubling it and leave the dot inside the quotes.
		// Double quotes escape by doubling the double quote. The ODBC dialect also replaces the
		// @p1 parameter with a ? marker.
		String[] expected = {
			"SELECT [a]]b.c\"d[e] FROM [s.x].[a]]b.c\"d[e] WHERE [k] = @p1",
			"SELECT \"a]b.c\"\"d[e\" FROM \"s.x\".\"a]b.c\"\"d[e\" WHERE \"k\" = @p1",
			"SELECT \"a]b.c\"\"d[e\" FROM \"s.x\".\"a]b.c\"\"d[e\" WHERE \"k\" = ?" };
		SqlBuilder[] builders = { SqlBuilder.createBuilder(), SqlBuilder.createBuilder("Sqlite"),
				SqlBuilder.createBuilder(new OdbcDialect()) };
		for (int i = 0; i < builders.length; i++) {
			String sql = builders[i].build(select);
			assertEquals(expected[i], sql);
			SqlSelectStatement back = (SqlSelectStatement) parse(sql);
			// The dot inside the quoted schema s.x must not split it into two name parts when it
			// is read back.
			assertEquals(name, back.getTable().getName());
			assertEquals("s.x", back.getTable().getSchema());
			assertEquals(name, back.getColumns().get(0).getColumnName());
		}
	}
}
