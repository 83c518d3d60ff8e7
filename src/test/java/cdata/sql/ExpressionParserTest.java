/*
 * Parses SQL expression text with ExpressionUtils and checks the tree that comes back, using
 * tree() to print it in prefix form. parse() also requires the tokenizer to be at end of input, so
 * any text left unparsed fails the test. Other tests check how parameters are named and collected,
 * how column definitions are read, and how strings are recognised as temporal or not.
 * SqlParserTest reuses tree().
 */
package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import GarviTia.ExpressionUtils;

class ExpressionParserTest {

	/** Prints a parsed tree in prefix form, e.g. OR(a,AND(b,c)). */
	static String tree(SqlExpression e) {
		// Branch order matters. A formula column must be checked before the plain SqlColumn
		// branches, and a column that wraps an expression is printed as that expression.
		// Parameters are printed by name before any value is evaluated.
		if (e == null) {
			return "null";
		} else if (e instanceof SqlCondition) {
			SqlCondition c = (SqlCondition) e;
			return c.getLogicOp().name().toUpperCase() + "(" + tree(c.getLeft()) + "," + tree(c.getRight()) + ")";
		} else if (e instanceof SqlConditionNot) {
			return "NOT(" + tree(((SqlConditionNot) e).getCondition()) + ")";
		} else if (e instanceof SqlCriteria) {
			SqlCriteria c = (SqlCriteria) e;
			// Unary criteria such as IS_NULL have no right side, so they print with a single
			// argument.
			return c.getOperator() + "(" + tree(c.getLeft()) + (c.getRight() == null ? "" : "," + tree(c.getRight())) + ")";
		} else if (e instanceof SqlOperationExpression) {
			SqlOperationExpression o = (SqlOperationExpression) e;
			return o.getOperatorAsString() + "(" + tree(o.getLeft()) + "," + tree(o.getRight()) + ")";
		} else if (e instanceof SqlFormulaColumn) {
			StringBuilder sb = new StringBuilder(((SqlColumn) e).getColumnName()).append("(");
			for (SqlExpression p : ((SqlFormulaColumn) e).getParameters()) {
				// A comma is added only when the last character is not the opening parenthesis,
				// which means the first argument has no leading comma.
				sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ",").append(tree(p));
			}
			return sb.append(")").toString();
		} else if (e instanceof SqlExpressionList) {
			StringBuilder sb = new StringBuilder("[");
			for (SqlExpression p : ((SqlExpressionList) e).getExprList()) {
				sb.append(sb.length() == 1 ? "" : ",").append(tree(p));
			}
			return sb.append("]").toString();
		} else if (e instanceof SqlColumn && ((SqlColumn) e).getExpr() != null) {
			return tree(((SqlColumn) e).getExpr());
		} else if (e instanceof SqlColumn) {
			SqlColumn c = (SqlColumn) e;
			return (c.getTable() == null ? "" : c.getTable().getName() + ".") + c.getColumnName();
		} else if (e instanceof SqlValueExpression && ((SqlValueExpression) e).getParameterName() != null) {
			return ((SqlValueExpression) e).getParameterName();
		} else if (e instanceof SqlValueExpression) {
			// A literal is evaluated to its value. String values are quoted so that 'a%' and a
			// column named a can be told apart.
			SqlValue v = e.evaluate();
			return v.getValueType() == SqlValueType.STRING ? "'" + v.getOriginalValue() + "'" : String.valueOf(v.getOriginalValue());
		}
		// Any node type not handled above prints as its class's simple name, which makes a wrong
		// node type visible in a failed assertion.
		return e.getClass().getSimpleName();
	}

	static String parse(String sql) throws Exception {
		SqlTokenizer t = new SqlTokenizer(sql);
		String s = tree(ExpressionUtils.parseExpression(t, new SqlSelectStatement(null)));
		// Requiring EOF makes sure the whole input was taken as one expression and not just a
		// leading prefix.
		assertTrue(t.EOF(), "left over: " + t.LookaheadToken2());
		return s;
	}

	@Test
	void logicalPrecedence() throws Exception {
		// NOT binds tighter than AND, and AND binds tighter than OR, so the OR sits at the root.
		assertEquals("OR(EQUAL(a,1),AND(NOT(EQUAL(b,2)),EQUAL(c,3)))", parse("a = 1 OR NOT b = 2 AND c = 3"));
		assertEquals("AND(OR(a,b),NOT(NOT(c)))", parse("(a OR b) AND NOT NOT c"));
		// The AND inside BETWEEN is read as the bound separator and not as a logical AND. The two
		// bounds are kept as a list.
		assertEquals("AND(NOT(BETWEEN(x,[1,2])),NOT_LIKE(y,'a%'))", parse("x NOT BETWEEN 1 AND 2 AND y NOT LIKE 'a%'"));
		// The positional ? is named @p1, and -2 is read as a single negative literal.
		assertEquals("OR(IS_NOT_NULL(t.a),NOT_IN(b,[1,-2,@p1]))", parse("t.a IS NOT NULL OR b NOT IN (1, -2, ?)"));
	}

	@Test
	void arithmeticPrecedence() throws Exception {
		// Unary minus is encoded as a subtraction from 0. Concatenation with || binds looser than
		// % but tighter than the comparison.
		assertEquals("EQUAL(+(a,*(b,c)),||(-(0,d),%(e,2)))", parse("a + b * c = -d || e % 2"));
		// Subtraction associates to the left: (a - b) comes first, then c / (d + 1) is subtracted
		// from it.
		assertEquals("-(-(a,b),/(c,+(d,1)))", parse("a - b - c / (d + 1)"));
	}

	@Test
	void caseEncoding() throws Exception {
		// A CASE is encoded as its operand (null for the searched form), then the WHEN/THEN pairs
		// in order, then the ELSE value if one is present.
		assertEquals("CASE(null,BIGGER(a,1),'x',IS_NULL(b),'y','z')", parse("CASE WHEN a > 1 THEN 'x' WHEN b IS NULL THEN 'y' ELSE 'z' END"));
		assertEquals("CASE(k,1,'one')", parse("case k when 1 then 'one' end"));
		// DISTINCT inside COUNT is folded into the function name.
		assertEquals("COUNT_DISTINCT(a)", parse("COUNT(DISTINCT a)"));
		// A CASE with no WHEN branch is rejected.
		assertThrows(Exception.class, () -> parse("CASE ELSE 1 END"));
	}

	@Test
	void parametersAreNamedAndCollectedInOrder() throws Exception {
		SqlSelectStatement s = new SqlSelectStatement(null);
		// The parameters mix ? placeholders, @name and :name, and one of them sits inside a
		// subquery.
		SqlTokenizer t = new SqlTokenizer("f(?, @x) + ? > :y AND z IN (SELECT a FROM u WHERE b = ?) AND w = ?");
		ExpressionUtils.parseExpression(t, s);
		StringBuilder names = new StringBuilder();
		for (SqlExpression p : s.getParameterList()) {
			names.append(((SqlValueExpression) p).getParameterName()).append(' ');
		}
		// Each ? gets the next @pN in the order it appears in the text, while named parameters
		// keep their own names. The ? in the subquery still lands on the outer statement's list in
		// textual order, so the last two become @p3 and @p4.
		assertEquals("@p1 @x @p2 :y @p3 @p4 ", names.toString());
		assertTrue(ExpressionUtils.isParameter(s.getParameterList().get(0)));
	}

	@Test
	void columnDefinitionsWithSizeAndScale() throws Exception {
		SqlCollection<SqlColumnDefinition> defs = new SqlCollection<SqlColumnDefinition>();
		ExpressionUtils.parseColumnDefinitions(new SqlTokenizer(
				"([id] INT NOT NULL, name VARCHAR(50) NULL, price DECIMAL(10, 2), d DOUBLE PRECISION, PRIMARY KEY (id))"),
				defs, null);
		// The PRIMARY KEY clause does not add a column. It only marks id as a key, so there are
		// four definitions.
		assertEquals(4, defs.size());
		// Brackets are removed from [id]. Size and scale are null when not given. DOUBLE PRECISION
		// is kept as a two-word type, and NULL leaves a column nullable.
		assertEquals("id INT null null key notnull|name VARCHAR 50 null|price DECIMAL 10 2|d DOUBLE PRECISION null null",
				String.join("|", defs.stream().map(d -> d.ColumnName + " " + d.DataType + " " + d.ColumnSize + " " + d.Scale
						+ (d.IsKey ? " key" : "") + (d.IsNullable ? "" : " notnull")).toArray(String[]::new)));
		// A column without a data type makes the whole definition list fail.
		assertThrows(Exception.class, () -> ExpressionUtils.parseColumnDefinitions(new SqlTokenizer("(a, b INT)"), defs, null));
	}

	@Test
	void nonTemporalStrings() throws Exception {
		// Plain text counts as non-temporal. Date and date-time literals, and parameters whose
		// value is not known, do not.
		assertTrue(ExpressionUtils.isNonTemporalString(new SqlValueExpression(SqlValueType.STRING, "abc")));
		assertFalse(ExpressionUtils.isNonTemporalString(new SqlValueExpression(SqlValueType.STRING, "2024-01-31")));
		assertFalse(ExpressionUtils.isNonTemporalString(new SqlValueExpression(SqlValueType.STRING, "2024-01-31 10:00:00")));
		assertFalse(ExpressionUtils.isNonTemporalString(new SqlValueExpression("@p1")));
	}
}
