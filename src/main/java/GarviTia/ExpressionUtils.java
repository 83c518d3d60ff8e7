/*
 * Implements a hand-written recursive-descent SQL parser over SqlTokenizer that builds the
 * cdata.sql tree for expressions, queries, FROM lists with joins, pivots, cross applies and column
 * definitions. Expressions descend through parseOr, parseAnd, parseNot, parsePredicate,
 * parseConcat, parseAdditive, parseMultiplicative and parseUnary to parsePrimary. Each binary
 * level loops while its operator follows, so operators group from the left. Queries go through
 * parseQuery, parseQueryTerm and parseSelect, which call back into the expression and table
 * parsers. The statement passed down collects parameters and supplies the dialect for nested
 * queries.
 */
package GarviTia;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cdata.sql.ComparisonType;
import cdata.sql.Dialect;
import cdata.sql.JoinType;
import cdata.sql.PIVOTType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlIntervalExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlOutputClause;
import cdata.sql.SqlOverClause;
import cdata.sql.SqlPIVOT;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.UnionType;

/**
 * Recursive-descent parsing shared by the statement classes. Every parse method starts at the
 * tokenizer's next token and stops before the first token it does not own. Parameters met while
 * parsing are appended, in text order, to the parameter list of the statement passed in; the
 * parameters of a nested query are appended to the enclosing statement as well.
 */
public final class ExpressionUtils {

	/** Bare words that end an expression or a table and so are never taken as an alias. */
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE",
			"GROUP", "HAVING", "ORDER", "UNION", "INTERSECT", "EXCEPT", "LIMIT", "OFFSET", "JOIN", "INNER", "LEFT",
			"RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "EACH", "ON", "INTO", "VALUES", "SET", "OUTPUT", "PIVOT",
			"UNPIVOT", "AND", "OR", "NOT", "AS", "CASE", "WHEN", "THEN", "ELSE", "END", "IS", "IN", "LIKE",
			"BETWEEN", "ESCAPE", "EXISTS", "FOR", "WITH", "ASC", "DESC", "NULLS", "AGAINST", "START", "SKIP"));

	private ExpressionUtils() {
	}

	// ---------------------------------------------------------------- small predicates

	/** Whether parseExpression found nothing (an empty argument list). */
	public static boolean isEmpty(SqlExpression expr) {
		return expr == null;
	}

	public static boolean isParameter(SqlExpression expr) {
		// A value expression that carries a parameter name is a placeholder, not a literal, even
		// though both share the SqlValueExpression class.
		return expr instanceof SqlValueExpression && ((SqlValueExpression) expr).getParameterName() != null;
	}

	/** A string literal that reads as no date, time or timestamp. */
	public static boolean isNonTemporalString(SqlExpression expr) throws Exception {
		// A parameter never counts, whatever value it may hold; only a non-null STRING literal can
		// give true.
		if (!(expr instanceof SqlValueExpression) || isParameter(expr)) {
			return false;
		}
		SqlValue value = expr.evaluate();
		if (value == null || value.getValueType() != SqlValueType.STRING) {
			return false;
		}
		// The trimmed text is tried as JDBC timestamp, date and time in turn, and the first that
		// parses gives false. Text in yyyy-[m]m-[d]d form parses as a Date, while "abc" fails all
		// three and gives true.
		String text = value.getValueAsString("").trim();
		try {
			Timestamp.valueOf(text);
			return false;
		} catch (IllegalArgumentException e) {
		}
		try {
			Date.valueOf(text);
			return false;
		} catch (IllegalArgumentException e) {
		}
		try {
			Time.valueOf(text);
			return false;
		} catch (IllegalArgumentException e) {
		}
		return true;
	}

	/** Whether the next tokens start a query: SELECT or WITH, possibly after opening parentheses. */
	public static boolean isSelectQuery(SqlTokenizer tokens) throws Exception {
		// Peeks past any number of '(' without consuming them, so "((SELECT" counts as a query
		// while "(1" does not.
		int i = 0;
		SqlToken token = tokens.LookaheadToken2();
		while (token.equals("(")) {
			token = tokens.LookaheadToken(++i);
		}
		return token.isIdentifier() && (token.equals("SELECT") || token.equals("WITH"));
	}

	/**
	 * The tokenizer drops comments as it reads, so no comment is left to consume here; statements
	 * call this where comments may stand before the next token.
	 */
	public static void parseComments(SqlStatement statement, SqlTokenizer tokens) throws Exception {
	}

	// ---------------------------------------------------------------- expressions

	/**
	 * Parses one expression or condition, with the precedence OR &lt; AND &lt; NOT &lt; comparison,
	 * LIKE, IN, BETWEEN, IS &lt; || &lt; + - &amp; &lt; * / % &lt; unary. Returns null when no
	 * expression starts here (end of text, ')' or ','). An assignment col = expr is a SqlCriteria.
	 */
	public static SqlExpression parseExpression(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		// Only peeks, so returning null consumes nothing and leaves the stopping token for the
		// caller.
		SqlToken token = tokens.LookaheadToken2();
		if (token.IsEmpty() || token.equals(")") || token.equals(",")) {
			return null;
		}
		return parseOr(tokens, statement);
	}

	private static SqlExpression parseOr(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlExpression left = parseAnd(tokens, statement);
		// Each OR wraps what was built so far, so a OR b OR c nests as ((a OR b) OR c). Every
		// operand is an AND-level expression, which is what makes AND bind tighter.
		while (keyword(tokens, "OR")) {
			tokens.NextToken();
			left = new SqlCondition(left, SqlLogicalOperator.Or, parseAnd(tokens, statement));
		}
		return left;
	}

	private static SqlExpression parseAnd(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlExpression left = parseNot(tokens, statement);
		// Same left-nesting as OR, one level down: a AND b OR c parses as (a AND b) OR c.
		while (keyword(tokens, "AND")) {
			tokens.NextToken();
			left = new SqlCondition(left, SqlLogicalOperator.And, parseNot(tokens, statement));
		}
		return left;
	}

	private static SqlExpression parseNot(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		if (keyword(tokens, "NOT")) {
			tokens.NextToken();
			// NOT recurses into itself, so NOT NOT x nests twice. It binds looser than
			// comparisons, so NOT a = b negates the whole comparison.
			return new SqlConditionNot(parseNot(tokens, statement));
		}
		return parsePredicate(tokens, statement);
	}

	private static SqlExpression parsePredicate(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		if (keyword(tokens, "EXISTS")) {
			tokens.NextToken();
			// EXISTS accepts both (SELECT ...) and a bare SELECT without parentheses.
			return new SqlConditionExists(parseSubQuery(tokens, statement, true));
		}
		SqlExpression left = parseConcat(tokens, statement);
		// At most one comparison is taken, so in a = b = c the second '=' is left unconsumed for
		// the caller.
		ComparisonType op = comparison(tokens.LookaheadToken2());
		if (op != null) {
			tokens.NextToken();
			// A comparison followed by ANY, SOME or ALL needs a parenthesised subquery. ALL sets
			// the flag; ANY and SOME both leave it false.
			if (keyword(tokens, "ANY") || keyword(tokens, "SOME") || keyword(tokens, "ALL")) {
				boolean all = tokens.NextToken().equals("ALL");
				return new SqlConditionInSelect(left, parseSubQuery(tokens, statement, false), all, op);
			}
			return new SqlCriteria(left, op, parseConcat(tokens, statement));
		}
		boolean not = false;
		// NOT is consumed here only when LIKE, IN or BETWEEN follows; otherwise it is left in
		// place and the bare left operand is returned.
		if (keyword(tokens, "NOT")) {
			SqlToken next = tokens.LookaheadToken(1);
			if (next.equals("LIKE") || next.equals("IN") || next.equals("BETWEEN")) {
				tokens.NextToken();
				not = true;
			}
		}
		if (keyword(tokens, "LIKE")) {
			tokens.NextToken();
			SqlExpression right = parseConcat(tokens, statement);
			SqlExpression escape = null;
			if (keyword(tokens, "ESCAPE")) {
				tokens.NextToken();
				escape = parseConcat(tokens, statement);
			}
			// The escape expression is present only when ESCAPE was written; the third argument is
			// always null here.
			return new SqlCriteria(left, not ? ComparisonType.NOT_LIKE : ComparisonType.LIKE, null, right, escape);
		}
		if (keyword(tokens, "IN")) {
			tokens.NextToken();
			ComparisonType in = not ? ComparisonType.NOT_IN : ComparisonType.IN;
			// IN (SELECT ...) becomes a subquery condition. isSelectQuery looks past the '(', and
			// parseSubQuery then requires it.
			if (isSelectQuery(tokens)) {
				return new SqlConditionInSelect(left, parseSubQuery(tokens, statement, false), false, in);
			}
			tokens.EnsureNextToken("(");
			// Each item is a full expression, and IN () yields an empty list because
			// parseExpressions stops at an immediate ')'.
			SqlExpressionList list = new SqlExpressionList(parseExpressions(tokens, statement).toArray(new SqlExpression[0]));
			tokens.EnsureNextToken(")");
			return new SqlCriteria(left, in, list);
		}
		if (keyword(tokens, "BETWEEN")) {
			tokens.NextToken();
			SqlExpression low = parseConcat(tokens, statement);
			tokens.EnsureNextIdentifier("AND");
			SqlExpression high = parseConcat(tokens, statement);
			SqlCriteria between = new SqlCriteria(left, ComparisonType.BETWEEN, new SqlExpressionList(new SqlExpression[] { low, high }));
			// NOT BETWEEN has no comparison type of its own, so the BETWEEN node is wrapped in
			// NOT. Low and high travel as a two-element list.
			return not ? new SqlConditionNot(between) : between;
		}
		if (keyword(tokens, "IS")) {
			tokens.NextToken();
			boolean isNot = keyword(tokens, "NOT");
			if (isNot) {
				tokens.NextToken();
			}
			// Only NULL may follow IS (after an optional NOT), so IS TRUE fails here with the
			// tokenizer's error.
			tokens.EnsureNextIdentifier("NULL");
			return new SqlCriteria(left, isNot ? ComparisonType.IS_NOT_NULL : ComparisonType.IS_NULL, null);
		}
		return left;
	}

	private static ComparisonType comparison(SqlToken token) {
		// Only operator tokens qualify, so a string literal '=' never becomes a comparison.
		if (token.Type != SqlToken.Kind.OPERATOR) {
			return null;
		}
		switch (token.Value) {
		case "=":
			return ComparisonType.EQUAL;
		case "<>":
		case "!=":
			return ComparisonType.NOT_EQUAL;
		case "<":
			return ComparisonType.SMALLER;
		case "<=":
			return ComparisonType.SMALLER_EQUAL;
		case ">":
			return ComparisonType.BIGGER;
		case ">=":
			return ComparisonType.BIGGER_EQUAL;
		default:
			return null;
		}
	}

	private static SqlExpression parseConcat(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlExpression left = parseAdditive(tokens, statement);
		// Concatenation binds looser than + and -: a || b + c groups as a || (b + c).
		while (tokens.LookaheadToken2().equals("||")) {
			tokens.NextToken();
			left = new SqlOperationExpression(SqlOperationType.CONCAT, left, parseAdditive(tokens, statement));
		}
		return left;
	}

	private static SqlExpression parseAdditive(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlExpression left = parseMultiplicative(tokens, statement);
		while (true) {
			SqlToken token = tokens.LookaheadToken2();
			// & sits at the additive level, so a & b + c groups as (a & b) + c.
			SqlOperationType op = token.equals("+") ? SqlOperationType.PLUS
					: token.equals("-") ? SqlOperationType.MINUS : token.equals("&") ? SqlOperationType.BitwiseAND : null;
			// The token kind is checked as well, so a string literal "+" or "-" ends the loop
			// instead of acting as an operator.
			if (op == null || token.Type != SqlToken.Kind.OPERATOR) {
				return left;
			}
			tokens.NextToken();
			left = new SqlOperationExpression(op, left, parseMultiplicative(tokens, statement));
		}
	}

	private static SqlExpression parseMultiplicative(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlExpression left = parseUnary(tokens, statement);
		while (true) {
			SqlToken token = tokens.LookaheadToken2();
			// Because each operand comes from parseUnary, a - b * c lets this level take b * c
			// before the additive loop continues.
			SqlOperationType op = token.equals("*") ? SqlOperationType.MULTIPLY
					: token.equals("/") ? SqlOperationType.DIVIDE : token.equals("%") ? SqlOperationType.MODULUS : null;
			if (op == null || token.Type != SqlToken.Kind.OPERATOR) {
				return left;
			}
			tokens.NextToken();
			left = new SqlOperationExpression(op, left, parseUnary(tokens, statement));
		}
	}

	/** A minus before a number makes a negative literal; before anything else it is 0 - operand. */
	private static SqlExpression parseUnary(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlToken token = tokens.LookaheadToken2();
		if (token.Type == SqlToken.Kind.OPERATOR && (token.equals("-") || token.equals("+"))) {
			tokens.NextToken();
			// Unary plus is dropped and parsing simply continues with the operand.
			if (token.equals("+")) {
				return parseUnary(tokens, statement);
			}
			// -5 becomes the literal "-5" directly. -x becomes 0 - x, and "- -5" becomes 0 - (-5),
			// because the second minus is followed by a number.
			if (tokens.LookaheadToken2().Type == SqlToken.Kind.NUMBER) {
				return new SqlValueExpression(SqlValueType.NUMBER, "-" + tokens.NextToken().Value);
			}
			return new SqlOperationExpression(SqlOperationType.MINUS, new SqlValueExpression(SqlValueType.NUMBER, "0"),
					parseUnary(tokens, statement));
		}
		return parsePrimary(tokens, statement);
	}

	private static SqlExpression parsePrimary(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		// Unlike the levels above, this consumes the token first and then dispatches on its kind.
		SqlToken token = tokens.NextToken();
		switch (token.Type) {
		case END:
			throw tokens.MalformedSql("Expected an expression but the statement ended prematurely.");
		case NUMBER:
			return new SqlValueExpression(SqlValueType.NUMBER, token.Value);
		case STRING:
			return new SqlValueExpression(SqlValueType.STRING, token.Value);
		case PARAMETER:
			// Parameters are appended to the statement as they are met, which keeps the list in
			// the text order of the placeholders.
			SqlValueExpression parameter = new SqlValueExpression(token.Value);
			if (statement != null) {
				statement.getParameterList().add(parameter);
			}
			return parameter;
		case OPERATOR:
			// A '*' in operand position is a wildcard column, as in SELECT * or COUNT(*).
			if (token.equals("*")) {
				return new SqlWildcardColumn();
			}
			if (token.equals("(")) {
				// (SELECT ...) is a scalar subquery; its parameters are appended to this statement
				// once it has been parsed.
				if (isSelectQuery(tokens)) {
					SqlQueryStatement query = parseQuery(tokens, dialect(statement));
					tokens.EnsureNextToken(")");
					addParameters(statement, query);
					return new SqlSubQueryExpression(query);
				}
				SqlCollection<SqlExpression> list = parseExpressions(tokens, statement);
				tokens.EnsureNextToken(")");
				// (a) unwraps to a alone, so extra parentheses leave no node, while (a, b) becomes
				// a row list.
				return list.size() == 1 ? list.get(0) : new SqlExpressionList(list.toArray(new SqlExpression[0]));
			}
			throw unexpected(tokens, token);
		default:
			break;
		}
		// Checked before the keyword tests, so a word followed by '(' is always parsed as a call:
		// LEFT(x, 1) works even though LEFT is reserved.
		boolean call = tokens.LookaheadToken2().equals("(");
		if (token.isIdentifier() && !call) {
			if (token.equals("NULL")) {
				return SqlValueExpression.getNullValueInstance();
			}
			if (token.equals("TRUE") || token.equals("FALSE")) {
				return new SqlValueExpression(new SqlValue(SqlValueType.BOOLEAN, Boolean.valueOf(token.equals("TRUE"))));
			}
			if (token.equals("CASE")) {
				return parseCase(tokens, statement);
			}
			if (token.equals("INTERVAL")) {
				return parseInterval(tokens, statement);
			}
			// A reserved word that is not a call, NULL, TRUE, FALSE, CASE or INTERVAL cannot start
			// an operand.
			if (RESERVED.contains(token.Value.toUpperCase())) {
				throw unexpected(tokens, token);
			}
		}
		// a.b.c collects the parts a, b and c. A trailing .* turns them into a wildcard scoped to
		// the parts before it, such as t.*.
		List<String> parts = new ArrayList<String>();
		parts.add(token.Value);
		while (tokens.LookaheadToken2().equals(".")) {
			tokens.NextToken();
			SqlToken part = tokens.NextToken();
			if (part.equals("*") && part.Type == SqlToken.Kind.OPERATOR) {
				return new SqlWildcardColumn(tableOf(tokens, parts, parts.size()));
			}
			if (!part.isName()) {
				throw unexpected(tokens, part);
			}
			parts.add(part.Value);
		}
		if (tokens.LookaheadToken2().equals("(")) {
			// A dotted name followed by '(' is a function whose name is the joined parts, such as
			// s.fn(...).
			return parseFunction(tokens, statement, String.join(".", parts));
		}
		// The last part is the column and the earlier parts name the table: t.c gives table t and
		// column c, while a bare c has no table.
		return new SqlGeneralColumn(tableOf(tokens, parts, parts.size() - 1), parts.get(parts.size() - 1));
	}

	/** [[catalog.]schema.]table from the first count name parts; null when count is 0. */
	private static SqlTable tableOf(SqlTokenizer tokens, List<String> parts, int count) throws Exception {
		// For example, the parts s and t give a table with null catalog, schema s and name t; four
		// or more parts throw.
		switch (count) {
		case 0:
			return null;
		case 1:
			return new SqlTable(parts.get(0));
		case 2:
			return new SqlTable((String) null, parts.get(0), parts.get(1));
		case 3:
			return new SqlTable(parts.get(0), parts.get(1), parts.get(2));
		default:
			throw tokens.MalformedSql("Too many name parts in [" + String.join(".", parts) + "].");
		}
	}

	/**
	 * name([DISTINCT] args) [OVER (...)]. DISTINCT is folded into the name (COUNT(DISTINCT x) is
	 * COUNT_DISTINCT(x)); CAST(x AS type) keeps the type text as a string second argument.
	 */
	private static SqlExpression parseFunction(SqlTokenizer tokens, SqlStatement statement, String name) throws Exception {
		tokens.EnsureNextToken("(");
		SqlCollection<SqlExpression> params = new SqlCollection<SqlExpression>();
		// DISTINCT is folded into the name, while ALL is consumed and dropped, since it is the
		// default.
		if (keyword(tokens, "DISTINCT")) {
			tokens.NextToken();
			name = name + "_DISTINCT";
		} else if (keyword(tokens, "ALL")) {
			tokens.NextToken();
		}
		// CAST's target type is read as words, with any (size, scale) kept in the text: CAST(x AS
		// VARCHAR(10)) gives the string 'VARCHAR(10)' as the second argument.
		if (name.equalsIgnoreCase("CAST")) {
			// parseOr is called directly rather than parseExpression, so CAST() fails on the ')'
			// instead of yielding a null argument.
			params.add(parseOr(tokens, statement));
			tokens.EnsureNextIdentifier("AS");
			params.add(new SqlValueExpression(SqlValueType.STRING, readTypeName(tokens, null)));
		} else {
			params = parseExpressions(tokens, statement);
		}
		tokens.EnsureNextToken(")");
		SqlOverClause over = null;
		if (keyword(tokens, "OVER")) {
			tokens.NextToken();
			over = parseOver(tokens, statement);
		}
		return new SqlFormulaColumn(name, params, over);
	}

	private static SqlOverClause parseOver(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		tokens.EnsureNextToken("(");
		SqlCollection<SqlExpression> partition = null;
		SqlCollection<SqlOrderSpec> order = null;
		if (keyword(tokens, "PARTITION")) {
			tokens.NextToken();
			tokens.EnsureNextIdentifier("BY");
			partition = parseExpressions(tokens, statement);
		}
		if (keyword(tokens, "ORDER")) {
			tokens.NextToken();
			tokens.EnsureNextIdentifier("BY");
			order = parseOrderBy(tokens, statement);
		}
		StringBuilder frame = new StringBuilder();
		// The frame after PARTITION BY and ORDER BY is kept as its tokens joined by single spaces,
		// such as ROWS BETWEEN 1 PRECEDING AND CURRENT ROW. Nested parentheses are counted so that
		// only the OVER clause's own ')' ends it.
		for (int depth = 0; depth > 0 || !tokens.LookaheadToken2().equals(")");) {
			SqlToken token = tokens.NextToken();
			if (token.IsEmpty()) {
				throw tokens.MalformedSql("Expected [)] but the statement ended prematurely.");
			}
			depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
			frame.append(frame.length() == 0 ? "" : " ").append(token.Value);
		}
		tokens.EnsureNextToken(")");
		// An OVER clause with no frame tokens stores null rather than an empty string.
		return new SqlOverClause(partition, order, frame.length() == 0 ? null : frame.toString());
	}

	/** CASE [operand] WHEN w THEN t ... [ELSE e] END as "CASE" with (operand or null, w1, t1, ..., [e]). */
	private static SqlExpression parseCase(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlCollection<SqlExpression> params = new SqlCollection<SqlExpression>();
		// The first slot is the operand, or null for a searched CASE that starts straight with
		// WHEN. CASE x WHEN 1 THEN 'a' ELSE 'b' END yields (x, 1, 'a', 'b').
		params.add(keyword(tokens, "WHEN") ? null : parseOr(tokens, statement));
		while (keyword(tokens, "WHEN")) {
			tokens.NextToken();
			params.add(parseOr(tokens, statement));
			tokens.EnsureNextIdentifier("THEN");
			params.add(parseOr(tokens, statement));
		}
		// Only the operand slot is filled, so no WHEN branch followed.
		if (params.size() == 1) {
			throw tokens.MalformedSql("Expected [WHEN] but found [" + describe(tokens.LookaheadToken2()) + "].");
		}
		if (keyword(tokens, "ELSE")) {
			tokens.NextToken();
			params.add(parseOr(tokens, statement));
		}
		tokens.EnsureNextIdentifier("END");
		return new SqlFormulaColumn("CASE", params);
	}

	/** INTERVAL [+|-] value field [TO field]. */
	private static SqlExpression parseInterval(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		String sign = null;
		SqlToken token = tokens.LookaheadToken2();
		// An optional sign is kept as its own text, separate from the value.
		if (token.Type == SqlToken.Kind.OPERATOR && (token.equals("-") || token.equals("+"))) {
			sign = tokens.NextToken().Value;
		}
		// The value is a single primary, so INTERVAL 1 DAY and INTERVAL '1' DAY parse, but 1 + 1
		// needs parentheses.
		SqlExpression value = parsePrimary(tokens, statement);
		String start = readName(tokens);
		String end = null;
		if (keyword(tokens, "TO")) {
			tokens.NextToken();
			end = readName(tokens);
		}
		return new SqlIntervalExpression(sign, value, start, end);
	}

	/** Comma-separated expressions up to (not including) the next ')' or the end. */
	private static SqlCollection<SqlExpression> parseExpressions(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlCollection<SqlExpression> list = new SqlCollection<SqlExpression>();
		// An immediate ')' yields an empty list, as in f(); the ')' itself is left for the caller.
		if (tokens.LookaheadToken2().equals(")")) {
			return list;
		}
		do {
			list.add(parseOr(tokens, statement));
		} while (skip(tokens, ","));
		return list;
	}

	/** expr [ASC|DESC] [NULLS FIRST|LAST], ... */
	private static SqlCollection<SqlOrderSpec> parseOrderBy(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlCollection<SqlOrderSpec> specs = new SqlCollection<SqlOrderSpec>();
		do {
			SqlExpression expr = parseOr(tokens, statement);
			boolean ascending = true;
			// Without ASC or DESC the order stays ascending.
			if (keyword(tokens, "ASC") || keyword(tokens, "DESC")) {
				ascending = tokens.NextToken().equals("ASC");
			}
			// hasNulls records whether NULLS was written at all, so an omitted clause can be told
			// apart from NULLS LAST.
			boolean hasNulls = keyword(tokens, "NULLS");
			boolean nullsFirst = false;
			if (hasNulls) {
				tokens.NextToken();
				SqlToken which = tokens.NextToken();
				if (!which.equals("FIRST") && !which.equals("LAST")) {
					throw tokens.MalformedSql("Expected [FIRST] or [LAST] but found [" + describe(which) + "].");
				}
				nullsFirst = which.equals("FIRST");
			}
			specs.add(new SqlOrderSpec(expr, ascending, nullsFirst, hasNulls));
		} while (skip(tokens, ","));
		return specs;
	}

	// ---------------------------------------------------------------- names and column lists

	/** Comma-separated column names [[table.]name], up to the next token that is no name. */
	public static SqlCollection<SqlColumn> parseColumnList(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		do {
			// Each item is a dotted name whose last part is the column: a.b gives table a and
			// column b.
			List<String> parts = readNameParts(tokens);
			columns.add(new SqlGeneralColumn(tableOf(tokens, parts, parts.size() - 1), parts.get(parts.size() - 1)));
		} while (skip(tokens, ","));
		return columns;
	}

	/**
	 * ( name type [(size [, scale])] [NOT NULL | NULL] [PRIMARY KEY], ... [, PRIMARY KEY (names)] ).
	 */
	public static void parseColumnDefinitions(SqlTokenizer tokens, SqlCollection<SqlColumnDefinition> definitions,
			Dialect dialect) throws Exception {
		tokens.EnsureNextToken("(");
		do {
			// A table-level PRIMARY KEY (names) marks columns already defined. findDefinition
			// searches only those added so far, so the constraint must come after the columns it
			// names.
			if (keyword(tokens, "PRIMARY")) {
				tokens.NextToken();
				tokens.EnsureNextIdentifier("KEY");
				tokens.EnsureNextToken("(");
				for (SqlColumn key : parseColumnList(tokens, null)) {
					SqlColumnDefinition definition = findDefinition(definitions, key.getColumnName());
					if (definition == null) {
						throw tokens.MalformedSql("Key column [" + key.getColumnName() + "] is not defined.");
					}
					definition.IsKey = true;
				}
				tokens.EnsureNextToken(")");
			} else {
				definitions.add(parseColumnDefinition(tokens));
			}
		} while (skip(tokens, ","));
		tokens.EnsureNextToken(")");
	}

	private static SqlColumnDefinition findDefinition(SqlCollection<SqlColumnDefinition> definitions, String name) {
		for (SqlColumnDefinition definition : definitions) {
			// Names match case-insensitively, and the first matching definition wins when there
			// are duplicates.
			if (definition.ColumnName.equalsIgnoreCase(name)) {
				return definition;
			}
		}
		return null;
	}

	/** One column definition: name type [(size [, scale])] [NOT NULL | NULL] [PRIMARY KEY]. */
	public static SqlColumnDefinition parseColumnDefinition(SqlTokenizer tokens) throws Exception {
		SqlColumnDefinition definition = new SqlColumnDefinition();
		definition.ColumnName = readName(tokens);
		definition.DataType = readTypeName(tokens, definition);
		while (true) {
			// Constraints may come in any order and may repeat; the last NULL or NOT NULL written
			// decides IsNullable.
			if (keyword(tokens, "NOT") && tokens.LookaheadToken(1).equals("NULL")) {
				tokens.NextToken();
				tokens.NextToken();
				definition.IsNullable = false;
			} else if (keyword(tokens, "NULL")) {
				tokens.NextToken();
				definition.IsNullable = true;
			} else if (keyword(tokens, "PRIMARY")) {
				tokens.NextToken();
				tokens.EnsureNextIdentifier("KEY");
				definition.IsKey = true;
			} else {
				return definition;
			}
		}
	}

	/**
	 * Type words up to a size, a constraint or the end of the definition. The size and scale go to
	 * the definition when one is given, else into the returned text.
	 */
	private static String readTypeName(SqlTokenizer tokens, SqlColumnDefinition definition) throws Exception {
		StringBuilder type = new StringBuilder();
		// Type words end at NOT, NULL, PRIMARY or any non-identifier, so DOUBLE PRECISION NOT NULL
		// gives 'DOUBLE PRECISION'.
		while (tokens.LookaheadToken2().isIdentifier() && !keyword(tokens, "NOT") && !keyword(tokens, "NULL")
				&& !keyword(tokens, "PRIMARY")) {
			type.append(type.length() == 0 ? "" : " ").append(tokens.NextToken().Value);
		}
		if (type.length() == 0) {
			throw tokens.MalformedSql("Expected a data type but found [" + describe(tokens.LookaheadToken2()) + "].");
		}
		// With a definition, DECIMAL(10,2) sets ColumnSize to "10" and Scale to "2" and returns
		// just 'DECIMAL'. Without one, the size is appended to the returned text.
		if (skip(tokens, "(")) {
			String size = tokens.NextToken().Value;
			String scale = skip(tokens, ",") ? tokens.NextToken().Value : null;
			tokens.EnsureNextToken(")");
			if (definition == null) {
				return type + "(" + size + (scale == null ? "" : "," + scale) + ")";
			}
			definition.ColumnSize = size;
			definition.Scale = scale;
		}
		return type.toString();
	}

	private static List<String> readNameParts(SqlTokenizer tokens) throws Exception {
		List<String> parts = new ArrayList<String>();
		parts.add(readName(tokens));
		while (skip(tokens, ".")) {
			parts.add(readName(tokens));
		}
		return parts;
	}

	private static String readName(SqlTokenizer tokens) throws Exception {
		SqlToken token = tokens.NextToken();
		// Anything isName rejects, such as an operator or the end of the text, raises a
		// malformed-SQL error naming what was found.
		if (!token.isName()) {
			throw tokens.MalformedSql("Expected a name but found [" + describe(token) + "].");
		}
		return token.Value;
	}

	// ---------------------------------------------------------------- queries

	/**
	 * [WITH cte, ...] select {UNION [ALL] | INTERSECT | EXCEPT select} [ORDER BY ...] [LIMIT n]
	 * [OFFSET n]. A select may be a parenthesised query. Set operators group from the left.
	 */
	public static SqlQueryStatement parseQuery(SqlTokenizer tokens, Dialect dialect) throws Exception {
		SqlCollection<SqlCommonTableExpression> with = null;
		// The WITH queries' parameters are collected first because the CTEs come first in the
		// text; they end up ahead of the main query's parameters.
		SqlCollection<SqlExpression> withParameters = new SqlCollection<SqlExpression>();
		if (keyword(tokens, "WITH")) {
			tokens.NextToken();
			with = new SqlCollection<SqlCommonTableExpression>();
			do {
				String name = readName(tokens);
				SqlCollection<SqlColumn> columns = null;
				if (skip(tokens, "(")) {
					columns = parseColumnList(tokens, null);
					tokens.EnsureNextToken(")");
				}
				tokens.EnsureNextIdentifier("AS");
				tokens.EnsureNextToken("(");
				SqlQueryStatement query = parseQuery(tokens, dialect);
				tokens.EnsureNextToken(")");
				// A CTE's own query collected its parameters on itself, so they are gathered here
				// to be placed in front of the rest.
				withParameters.addAll(query.getParameterList());
				with.add(new SqlCommonTableExpression(name, query, columns));
			} while (skip(tokens, ","));
		}
		SqlQueryStatement query = parseQueryTerm(tokens, dialect);
		// Set operators loop from the left, so a UNION b EXCEPT c becomes (a UNION b) EXCEPT c.
		// Each union node carries the left parameters followed by the right ones.
		while (keyword(tokens, "UNION") || keyword(tokens, "INTERSECT") || keyword(tokens, "EXCEPT")) {
			String word = tokens.NextToken().Value.toUpperCase();
			// The word is upper-cased to match the UnionType constant, and ALL is recognised only
			// right after UNION.
			UnionType type = UnionType.valueOf(word);
			if (type == UnionType.UNION && keyword(tokens, "ALL")) {
				tokens.NextToken();
				type = UnionType.UNION_ALL;
			}
			SqlQueryStatement right = parseQueryTerm(tokens, dialect);
			SqlSelectUnionStatement union = new SqlSelectUnionStatement(query, dialect);
			union.setRight(right);
			union.setUnionType(type);
			union.getParameterList().addAll(query.getParameterList());
			union.getParameterList().addAll(right.getParameterList());
			query = union;
		}
		if (keyword(tokens, "ORDER")) {
			tokens.NextToken();
			tokens.EnsureNextIdentifier("BY");
			// ORDER BY applies to the whole query, and to the outermost union when there is one;
			// its parameters go to that statement.
			query.setOrderBy(parseOrderBy(tokens, query));
		}
		// OFFSET may come first, but SqlBuilder prints it last: its parameters go last too.
		SqlSelectStatement offsetParameters = new SqlSelectStatement(dialect);
		// LIMIT and OFFSET may come in either order and may repeat; a later one of the same kind
		// replaces the earlier.
		while (keyword(tokens, "LIMIT") || keyword(tokens, "OFFSET")) {
			boolean limit = tokens.NextToken().equals("LIMIT");
			// LIMIT parameters go straight onto the query, while OFFSET parameters are held aside
			// and appended after all others.
			SqlExpression value = parseOr(tokens, limit ? query : offsetParameters);
			if (limit) {
				query.setLimitExpr(value);
			} else {
				query.setOffsetExpr(value);
			}
		}
		query.getParameterList().addAll(offsetParameters.getParameterList());
		if (with != null) {
			// The WITH clause is attached to the leftmost plain select of a set-operation tree,
			// found by following getLeft.
			SqlQueryStatement first = query;
			while (first instanceof SqlSelectUnionStatement) {
				first = ((SqlSelectUnionStatement) first).getLeft();
			}
			((SqlSelectStatement) first).setWithClause(with);
			// The final parameter order is: WITH parameters first, then everything the query
			// collected.
			withParameters.addAll(query.getParameterList());
			query.setParameterList(withParameters);
		}
		return query;
	}

	private static SqlQueryStatement parseQueryTerm(SqlTokenizer tokens, Dialect dialect) throws Exception {
		// A parenthesised term may itself be a full query with its own set operators, ORDER BY and
		// LIMIT.
		if (skip(tokens, "(")) {
			SqlQueryStatement query = parseQuery(tokens, dialect);
			tokens.EnsureNextToken(")");
			return query;
		}
		return parseSelect(tokens, dialect);
	}

	/** SELECT [DISTINCT] items [INTO table] [FROM ...] [WHERE ...] [GROUP [EACH] BY ...] [HAVING ...]. */
	private static SqlSelectStatement parseSelect(SqlTokenizer tokens, Dialect dialect) throws Exception {
		tokens.EnsureNextIdentifier("SELECT");
		SqlSelectStatement select = new SqlSelectStatement(dialect);
		// DISTINCT is remembered and ALL is dropped; either word is consumed.
		boolean distinct = keyword(tokens, "DISTINCT");
		if (distinct || keyword(tokens, "ALL")) {
			tokens.NextToken();
		}
		SqlCollection<SqlColumn> columns = parseSelectList(tokens, select);
		// SELECT ... INTO switches to a SqlSelectIntoStatement that takes over the parameter list
		// the select list already filled, so placeholders written before INTO are kept.
		if (keyword(tokens, "INTO")) {
			tokens.NextToken();
			SqlSelectIntoStatement into = new SqlSelectIntoStatement(dialect);
			into.setIntoTable(parseTable(tokens, dialect));
			into.setParameterList(select.getParameterList());
			select = into;
		}
		// Columns and distinct are set after the possible switch, so they land on the statement
		// that is finally returned.
		select.setColumns(columns);
		select.setDistinct(distinct);
		if (keyword(tokens, "FROM")) {
			tokens.NextToken();
			parseTables(dialect, select, tokens);
		}
		// WHERE is optional; parseWhereClause gives null when it is absent.
		select.setCriteria(parseWhereClause(tokens, select));
		if (keyword(tokens, "GROUP")) {
			tokens.NextToken();
			// GROUP EACH BY sets the each flag; the grouping items are full expressions.
			boolean each = skip(tokens, "EACH");
			tokens.EnsureNextIdentifier("BY");
			select.setGroupByClause(parseExpressions(tokens, select), each);
		}
		if (keyword(tokens, "HAVING")) {
			tokens.NextToken();
			// HAVING must parse as a condition, or a malformed-SQL error is thrown.
			select.setHavingClause(condition(tokens, parseOr(tokens, select)));
		}
		return select;
	}

	private static SqlCollection<SqlColumn> parseSelectList(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		do {
			columns.add(parseSelectColumn(tokens, statement));
		} while (skip(tokens, ","));
		return columns;
	}

	/**
	 * expr [[AS] alias] as the select-list column kind that fits the expression; a condition,
	 * interval or list is wrapped in the function EXPR.
	 */
	private static SqlColumn parseSelectColumn(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		// The alias is read right after the expression, before the expression's kind decides the
		// column type.
		SqlExpression expr = parseOr(tokens, statement);
		String alias = parseAlias(tokens);
		if (expr instanceof SqlWildcardColumn) {
			return (SqlColumn) expr;
		} else if (expr instanceof SqlFormulaColumn) {
			SqlFormulaColumn formula = (SqlFormulaColumn) expr;
			// An unaliased function keeps its own object; with an alias it is rebuilt with the
			// same name, parameters and OVER clause.
			return alias == null ? formula
					: new SqlFormulaColumn(formula.getColumnName(), alias, formula.getParameters(), true, formula.getOverClause());
		} else if (expr instanceof SqlGeneralColumn) {
			SqlGeneralColumn column = (SqlGeneralColumn) expr;
			return alias == null ? column : new SqlGeneralColumn(column.getTable(), column.getColumnName(), alias);
		} else if (expr instanceof SqlValueExpression) {
			return alias == null ? new SqlConstantColumn((SqlValueExpression) expr) : new SqlConstantColumn(alias, (SqlValueExpression) expr);
		} else if (expr instanceof SqlOperationExpression) {
			return alias == null ? new SqlOperationColumn((SqlOperationExpression) expr)
					: new SqlOperationColumn(alias, (SqlOperationExpression) expr);
		} else if (expr instanceof SqlSubQueryExpression) {
			// A subquery column always takes the alias, which may be null.
			return new SqlSubQueryColumn(alias, (SqlSubQueryExpression) expr);
		}
		SqlCollection<SqlExpression> wrapped = new SqlCollection<SqlExpression>();
		wrapped.add(expr);
		return new SqlFormulaColumn("EXPR", alias, wrapped);
	}

	/**
	 * [AS] alias; a bare word is an alias unless it is a keyword that may follow here, so the AS of
	 * "v AS SELECT ..." is left for the caller.
	 */
	private static String parseAlias(SqlTokenizer tokens) throws Exception {
		// After AS the alias is the next token, and a string literal is also accepted there.
		// Without AS only a quoted name or a bare word outside RESERVED counts, so x FROM t leaves
		// FROM alone.
		int at = keyword(tokens, "AS") ? 1 : 0;
		SqlToken token = tokens.LookaheadToken(at);
		if (token.Type == SqlToken.Kind.QUOTED || (at == 1 && token.Type == SqlToken.Kind.STRING)
				|| (token.isIdentifier() && !RESERVED.contains(token.Value.toUpperCase()))) {
			tokens.NextToken();
			return at == 1 ? tokens.NextToken().Value : token.Value;
		}
		return null;
	}

	/** The FROM list after FROM: table {join} {, table {join}}; each comma item is one entry. */
	public static void parseTables(Dialect dialect, SqlSelectStatement select, SqlTokenizer tokens) throws Exception {
		do {
			// Each comma item is one entry holding its own join chain; comma-separated tables are
			// never joined to each other here.
			select.getTables().add(parseJoins(tokens, select, parseTableSource(tokens, dialect, select)));
		} while (skip(tokens, ","));
	}

	/**
	 * The joins after a table: [INNER | LEFT|RIGHT|FULL [OUTER] | CROSS | NATURAL] [EACH] JOIN
	 * [EACH] table [ON condition]. Each join hangs on the table before it.
	 */
	private static SqlTable parseJoins(SqlTokenizer tokens, SqlStatement statement, SqlTable table) throws Exception {
		JoinType type = null;
		boolean outer = false;
		if (keyword(tokens, "INNER")) {
			type = JoinType.INNER;
		} else if (keyword(tokens, "LEFT") || keyword(tokens, "RIGHT") || keyword(tokens, "FULL")) {
			// LEFT, RIGHT and FULL map by name onto the JoinType constants.
			type = JoinType.valueOf(tokens.LookaheadToken2().Value.toUpperCase());
		} else if (keyword(tokens, "CROSS") && tokens.LookaheadToken(1).equals("JOIN")) {
			type = JoinType.CROSS;
		} else if (keyword(tokens, "NATURAL")) {
			type = JoinType.NATURAL;
		} else if (keyword(tokens, "JOIN") || (keyword(tokens, "EACH") && tokens.LookaheadToken(1).equals("JOIN"))) {
			type = JoinType.INNER;
		} else {
			return table;
		}
		// The type word is consumed here; when no type word was written, the next token is already
		// JOIN or EACH and is left in place.
		if (!keyword(tokens, "JOIN") && !keyword(tokens, "EACH")) {
			tokens.NextToken();
		}
		if (keyword(tokens, "OUTER")) {
			tokens.NextToken();
			outer = true;
		}
		// EACH may stand before or after JOIN, and either position sets the flag.
		boolean each = skip(tokens, "EACH");
		tokens.EnsureNextIdentifier("JOIN");
		each |= skip(tokens, "EACH");
		SqlTable right = parseTableSource(tokens, statement.getDialectProcessor(), statement);
		SqlConditionNode on = null;
		if (skip(tokens, "ON")) {
			on = condition(tokens, parseOr(tokens, statement));
		}
		// Joins after the right table hang on it, so a JOIN b JOIN c chains a to b to c instead of
		// putting both on a. The ON condition is read before this recursion.
		right = parseJoins(tokens, statement, right);
		// The table is rebuilt rather than changed, keeping its cross apply and pivot.
		return rebuild(table, new SqlJoin(type, right, on, each, outer), table.getCrossApply(), table.getPivot());
	}

	private static SqlTable rebuild(SqlTable t, SqlJoin join, SqlCrossApply apply, SqlPIVOT pivot) {
		return new SqlTable(t.getCatalog(), t.getSchema(), t.getName(), t.getAlias(), join, t.getNestedJoin(), t.getQuery(),
				t.getTableValueFunction(), apply, pivot);
	}

	/**
	 * One FROM item without its joins: name [[AS] alias] | (query) [AS] alias | (joined tables)
	 * [alias] | function(args) [[AS] alias [(columns)]], then PIVOT/UNPIVOT and CROSS APPLY parts.
	 */
	private static SqlTable parseTableSource(SqlTokenizer tokens, Dialect dialect, SqlStatement statement) throws Exception {
		return parseTableSource(tokens, dialect, statement, true);
	}

	private static SqlTable parseTableSource(SqlTokenizer tokens, Dialect dialect, SqlStatement statement, boolean function)
			throws Exception {
		SqlTable table;
		if (tokens.LookaheadToken2().equals("(")) {
			// Decided before the '(' is consumed, because isSelectQuery peeks from the current
			// position.
			boolean query = isSelectQuery(tokens);
			tokens.NextToken();
			if (query) {
				SqlQueryStatement nested = parseQuery(tokens, dialect);
				tokens.EnsureNextToken(")");
				// A derived table's parameters are appended to the enclosing statement, keeping
				// text order.
				addParameters(statement, nested);
				table = new SqlTable(nested, parseAlias(tokens));
			} else {
				// A parenthesised join such as (a JOIN b) becomes a nested-join table that carries
				// the alias after the ')'.
				SqlTable nested = parseJoins(tokens, statement, parseTableSource(tokens, dialect, statement));
				tokens.EnsureNextToken(")");
				table = new SqlTable(parseAlias(tokens), nested);
			}
		} else {
			List<String> parts = readNameParts(tokens);
			// A name followed by '(' is a table-valued function, but only when function is true;
			// parseTableReference passes false so the '(' is left unread.
			if (function && tokens.LookaheadToken2().equals("(")) {
				tokens.NextToken();
				SqlCollection<SqlExpression> values = parseExpressions(tokens, statement);
				tokens.EnsureNextToken(")");
				String alias = parseAlias(tokens);
				SqlCollection<SqlExpression> columns = null;
				// A column list is read only after an alias, as in f(1) AS t(a, b).
				if (alias != null && skip(tokens, "(")) {
					columns = new SqlCollection<SqlExpression>();
					columns.addAll(parseColumnList(tokens, statement));
					tokens.EnsureNextToken(")");
				}
				table = new SqlTable(new SqlTableValues(String.join(".", parts), alias, values, columns));
			} else {
				// t gives a name only, s.t gives schema and name, and c.s.t gives all three; more
				// parts throw.
				SqlTable name = tableOf(tokens, parts, parts.size());
				table = new SqlTable(name.getCatalog(), name.getSchema(), name.getName(), parseAlias(tokens));
			}
		}
		// PIVOT or UNPIVOT is read before CROSS APPLY, so that is the only order accepted after a
		// table.
		if (keyword(tokens, "PIVOT") || keyword(tokens, "UNPIVOT")) {
			table = rebuild(table, table.getJoin(), table.getCrossApply(), parsePivot(tokens, statement));
		}
		if (keyword(tokens, "CROSS") && tokens.LookaheadToken(1).equals("APPLY")) {
			table = rebuild(table, table.getJoin(), parseCrossApply(tokens, statement), table.getPivot());
		}
		return table;
	}

	/** PIVOT (agg(value) FOR column IN (v, ...)) [AS] alias | UNPIVOT (value FOR column IN (c, ...)) [AS] alias. */
	private static SqlPIVOT parsePivot(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		// The upper-cased word selects the PIVOTType constant.
		PIVOTType type = PIVOTType.valueOf(tokens.NextToken().Value.toUpperCase());
		tokens.EnsureNextToken("(");
		SqlColumn value;
		if (type == PIVOTType.PIVOT) {
			// parsePrimary reads one operand, so the aggregate must be a single call such as
			// SUM(x).
			SqlExpression aggregate = parsePrimary(tokens, statement);
			if (!(aggregate instanceof SqlFormulaColumn)) {
				throw tokens.MalformedSql("PIVOT expects an aggregate function.");
			}
			// the aggregate's column is named after its function, so the pivoted rows can name it
			SqlFormulaColumn f = (SqlFormulaColumn) aggregate;
			value = f.hasAlias() ? f : new SqlFormulaColumn(f.getColumnName(), SqlUtils2.getDefaultAlias(f), f.getParameters());
		} else {
			// For UNPIVOT a column list is parsed, but only its first column is used as the value
			// column.
			value = parseColumnList(tokens, statement).get(0);
		}
		tokens.EnsureNextIdentifier("FOR");
		List<String> parts = readNameParts(tokens);
		SqlColumn pivot = new SqlGeneralColumn(tableOf(tokens, parts, parts.size() - 1), parts.get(parts.size() - 1));
		tokens.EnsureNextIdentifier("IN");
		tokens.EnsureNextToken("(");
		SqlCollection<SqlExpression> list = parseExpressions(tokens, statement);
		tokens.EnsureNextToken(")");
		// The first ')' closes the IN list and the second closes PIVOT(...) itself.
		tokens.EnsureNextToken(")");
		return new SqlPIVOT(type, value, pivot, list.toArray(new SqlExpression[0]), parseAlias(tokens));
	}

	/** CROSS APPLY function(args) [WITH (column definitions)] [AS] alias, repeated. */
	private static SqlCrossApply parseCrossApply(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		// Returning null ends the chain, so consecutive CROSS APPLY parts link through the
		// recursion below.
		if (!keyword(tokens, "CROSS") || !tokens.LookaheadToken(1).equals("APPLY")) {
			return null;
		}
		tokens.NextToken();
		tokens.NextToken();
		SqlExpression function = parsePrimary(tokens, statement);
		SqlCollection<SqlColumnDefinition> definitions = null;
		if (skip(tokens, "WITH")) {
			definitions = new SqlCollection<SqlColumnDefinition>();
			parseColumnDefinitions(tokens, definitions, dialect(statement));
		}
		String alias = parseAlias(tokens);
		// The next CROSS APPLY, if any, is parsed and attached as this one's successor.
		return new SqlCrossApply(function, definitions, alias, parseCrossApply(tokens, statement));
	}

	/** A table name [[catalog.]schema.]name without alias; the name is null at the end of the text. */
	public static SqlTable parseTable(SqlTokenizer tokens, Dialect dialect) throws Exception {
		// Any token that is not a name, not only the end of the text, yields a table with a null
		// name rather than an error.
		if (!tokens.LookaheadToken2().isName()) {
			return new SqlTable((String) null);
		}
		List<String> parts = readNameParts(tokens);
		return tableOf(tokens, parts, parts.size());
	}

	public static SqlTable parseTable(SqlTokenizer tokens) throws Exception {
		return parseTable(tokens, null);
	}

	/** parseTable for a statement's target: the name must be there. */
	public static SqlTable parseTargetTable(SqlTokenizer tokens, Dialect dialect) throws Exception {
		// Turns parseTable's null-name result into an error for statements that need a target.
		SqlTable table = parseTable(tokens, dialect);
		if (table.getName() == null) {
			throw tokens.MalformedSql("Expected table name but statement ended prematurely.");
		}
		return table;
	}

	/** A table name with its alias, or a nested query with its alias; a '(' after a name is left unread. */
	public static SqlTable parseTableReference(SqlTokenizer tokens, Dialect dialect) throws Exception {
		// With no statement passed, parameters met in a nested query stay only on that query.
		return parseTableSource(tokens, dialect, null, false);
	}

	/** [WHERE condition]; null when there is no WHERE. */
	public static SqlConditionNode parseWhereClause(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		// WHERE is consumed only when present, and its expression must be a condition.
		if (!skip(tokens, "WHERE")) {
			return null;
		}
		return condition(tokens, parseOr(tokens, statement));
	}

	/** [OUTPUT column, ...]; null when there is no OUTPUT clause. */
	public static SqlOutputClause parseOutputClause(SqlTokenizer tokens, SqlStatement statement) throws Exception {
		if (!skip(tokens, "OUTPUT")) {
			return null;
		}
		// OUTPUT items are parsed like a select list, aliases included.
		return new SqlOutputClause(parseSelectList(tokens, statement));
	}

	/** Adds the joins hanging on table, on its nested join and on every joined table, in order. */
	public static void collectJoins(SqlCollection joins, SqlTable table) {
		if (table == null) {
			return;
		}
		// The nested join's joins come before the table's own chain, and each joined table's joins
		// follow its join.
		if (table.isNestedJoinTable()) {
			collectJoins(joins, table.getNestedJoin());
		}
		if (table.hasJoin()) {
			joins.add(table.getJoin());
			collectJoins(joins, table.getJoin().getTable());
		}
	}

	/**
	 * The kind word of DROP: TABLE, FUNCTION or PROCEDURE as ObjectTypeParser reads them (TABLE
	 * when none is written), or another word followed by a name (VIEW, INDEX ...).
	 */
	public static String parseObjectType(SqlTokenizer tokens) throws Exception {
		ObjectTypeParser parser = new ObjectTypeParser(tokens);
		// The mark is compared before and after ObjectTypeParser runs to tell whether the
		// tokenizer's position moved.
		int mark = tokens.mark();
		parser.parseObjectType();
		SqlToken next = tokens.LookaheadToken(1);
		// When the mark is unchanged and a bare word is followed by a name or IF, that word is
		// taken as the kind, as in DROP VIEW v. IF itself is never taken.
		if (tokens.mark() == mark && tokens.LookaheadToken2().isIdentifier() && (next.isName() || next.equals("IF"))
				&& !keyword(tokens, "IF")) {
			return tokens.NextToken().Value.toUpperCase();
		}
		return parser.getObjectType().name();
	}

	/** (query), or a bare query when allowed (EXISTS SELECT ...); its parameters join the statement's. */
	private static SqlQueryStatement parseSubQuery(SqlTokenizer tokens, SqlStatement statement, boolean bare) throws Exception {
		// The '(' is optional only when bare is true; when it is absent, no ')' is expected
		// either.
		boolean open = skip(tokens, "(");
		if (!open && !bare) {
			throw tokens.MalformedSql("Expected [(] but found [" + describe(tokens.LookaheadToken2()) + "].");
		}
		SqlQueryStatement query = parseQuery(tokens, dialect(statement));
		if (open) {
			tokens.EnsureNextToken(")");
		}
		addParameters(statement, query);
		return query;
	}

	private static SqlConditionNode condition(SqlTokenizer tokens, SqlExpression expr) throws Exception {
		// Rejects any expression that is not a SqlConditionNode.
		if (!(expr instanceof SqlConditionNode)) {
			throw tokens.MalformedSql("Expected a condition.");
		}
		return (SqlConditionNode) expr;
	}

	// ---------------------------------------------------------------- helpers

	/** Whether the next token is the bare word given. */
	static boolean keyword(SqlTokenizer tokens, String word) throws Exception {
		SqlToken token = tokens.LookaheadToken2();
		// Requires a bare identifier, so a string or quoted token spelled like the word does not
		// match.
		return token.isIdentifier() && token.equals(word);
	}

	/** Consumes the next token when it is the given operator or keyword. */
	public static boolean skip(SqlTokenizer tokens, String text) throws Exception {
		SqlToken token = tokens.LookaheadToken2();
		// Only operator or identifier tokens match, so a string literal "," or "WHERE" is never
		// consumed as punctuation or a keyword.
		if (token.equals(text) && (token.Type == SqlToken.Kind.OPERATOR || token.isIdentifier())) {
			tokens.NextToken();
			return true;
		}
		return false;
	}

	private static Exception unexpected(SqlTokenizer tokens, SqlToken token) {
		return tokens.MalformedSql("Unexpected token encountered: [" + describe(token) + "].");
	}

	private static String describe(SqlToken token) {
		// The end of the text is reported in words, since the empty token has no printable value.
		return token.IsEmpty() ? "end of statement" : token.Value;
	}

	private static Dialect dialect(SqlStatement statement) {
		// A null statement, as in parseTableReference, gives a null dialect for any nested query.
		return statement == null ? null : statement.getDialectProcessor();
	}

	/** Appends the parameters of a nested query to the enclosing statement. */
	private static void addParameters(SqlStatement statement, SqlStatement nested) {
		// The identity check stops a statement from appending its own list to itself, which would
		// duplicate every parameter.
		if (statement != null && statement != nested) {
			statement.getParameterList().addAll(nested.getParameterList());
		}
	}
}
