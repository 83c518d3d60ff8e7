/*
 * Evaluates expression models that are built directly, without parsing. It covers constant folding
 * of operations, SQL three-valued logic in conditions, LIKE matching with escape characters, IN
 * lists containing NULL, and resolving tables and columns by alias through nested joins. truth()
 * turns an evaluated condition into true, false or null for unknown.
 */
package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlEvaluationTest {

    private static SqlValueExpression num(String v) {
        return new SqlValueExpression(SqlValueType.NUMBER, v);
    }

    private static SqlValueExpression str(String v) {
        return new SqlValueExpression(SqlValueType.STRING, v);
    }

    /**
     * The shared null literal used as an operand throughout these tests.
     */
    private static final SqlValueExpression NULL = SqlValueExpression.getNullValueInstance();

    private static SqlExpression op(SqlOperationType t, SqlExpression l, SqlExpression r) {
        return new SqlOperationExpression(t, l, r);
    }

    /**
     * Fails if the expression cannot be evaluated. A NULL result maps to Java null so that unknown
     * can be told apart from false.
     */
    private static Boolean truth(SqlExpression e) {
        assertTrue(e.isEvaluatable());
        SqlValue v = e.evaluate();
        return v.getValueType() == SqlValueType.NULL ? null : v.getValueAsBool(false);
    }

    @Test
    void operationsFoldConstants() {
        // Concatenation turns the number into text, so "a" and 1 give "a1".
        assertEquals("a1", op(SqlOperationType.CONCAT, str("a"), num("1")).evaluate().getValueAsString(null));
        // PLUS on two strings concatenates them instead of failing.
        assertEquals("ab", op(SqlOperationType.PLUS, str("a"), str("b")).evaluate().getValueAsString(null));
        SqlExpression arithmetic = op(SqlOperationType.PLUS, op(SqlOperationType.MULTIPLY, num("2"), num("3")), num("1"));
        // The nested tree folds as (2 * 3) + 1 = 7, and wrapping it in an operation column still
        // evaluates it.
        assertEquals(7, new SqlOperationColumn("x", (SqlOperationExpression) arithmetic).evaluate().getValueAsInt(0));
        // Division is not integer division: 7 / 2 gives 3.5.
        assertEquals("3.5", op(SqlOperationType.DIVIDE, num("7"), num("2")).evaluate().getValueAsString(null));
        // Any NULL operand makes the result the shared null value instance itself, so assertSame
        // can check it.
        assertSame(SqlValue.getNullValueInstance(), op(SqlOperationType.MINUS, num("1"), NULL).evaluate());
        SqlExpression withParameter = op(SqlOperationType.PLUS, num("1"), new SqlValueExpression("@p1"));
        // A parameter with no bound value evaluates like NULL, which makes the whole sum null.
        assertSame(SqlValue.getNullValueInstance(), withParameter.evaluate());
    }

    private static SqlCriteria crit(SqlExpression l, ComparisonType t, SqlExpression r) {
        return new SqlCriteria(l, t, r);
    }

    private static SqlExpressionList list(SqlExpression... items) {
        return new SqlExpressionList(items);
    }

    @Test
    void conditionsFollowThreeValuedLogic() {
        SqlCriteria unknown = crit(NULL, ComparisonType.EQUAL, num("1"));
        SqlCriteria no = crit(num("1"), ComparisonType.EQUAL, num("2"));
        SqlCriteria yes = crit(num("10"), ComparisonType.BIGGER, num("9"));
        assertNull(truth(unknown));
        assertTrue(truth(yes));
        // Under three-valued logic, unknown AND false is false and unknown OR true is true.
        // Unknown OR false stays unknown, and NOT unknown is unknown.
        assertFalse(truth(new SqlCondition(unknown, SqlLogicalOperator.And, no)));
        assertTrue(truth(new SqlCondition(unknown, SqlLogicalOperator.Or, yes)));
        assertNull(truth(new SqlCondition(unknown, SqlLogicalOperator.Or, no)));
        assertNull(truth(new SqlConditionNot(unknown)));
        assertTrue(truth(crit(NULL, ComparisonType.IS_NULL, null)));
        // String comparison puts "b" before "c", so it falls outside the range c to d.
        assertFalse(truth(crit(str("b"), ComparisonType.BETWEEN, list(str("c"), str("d")))));
    }

    @Test
    void likeWithEscapes() {
        // An underscore matches exactly one character and % matches any run of characters. Here
        // "b" fills the underscore and "de" fills the %.
        assertTrue(truth(crit(str("abcde"), ComparisonType.LIKE, str("a_c%"))));
        assertFalse(truth(crit(str("abcde"), ComparisonType.LIKE, str("a_d%"))));
        // A dot is matched literally, not as a regular-expression wildcard.
        assertFalse(truth(crit(str("abc"), ComparisonType.LIKE, str("a.c"))));
        SqlExpression bang = str("!");
        // With ! as the escape character, !% matches only a literal % sign. So "100%" matches and
        // "1000" does not. The same applies to !_.
        assertTrue(truth(new SqlCriteria(str("100%"), ComparisonType.LIKE, null, str("100!%"), bang)));
        assertFalse(truth(new SqlCriteria(str("1000"), ComparisonType.LIKE, null, str("100!%"), bang)));
        assertTrue(truth(new SqlCriteria(str("a_b"), ComparisonType.LIKE, null, str("a!_b"), bang)));
        assertFalse(truth(new SqlCriteria(str("axb"), ComparisonType.LIKE, null, str("a!_b"), bang)));
        assertNull(truth(crit(NULL, ComparisonType.LIKE, str("%"))));
    }

    @Test
    void inListsWithNulls() {
        // Numbers are compared by value, so 2 is found in a list that holds 2.0.
        assertTrue(truth(crit(num("2"), ComparisonType.IN, list(num("1"), num("2.0")))));
        assertFalse(truth(crit(num("5"), ComparisonType.IN, list(num("1"), num("2")))));
        // When nothing matches and the list holds a NULL, both IN and NOT IN are unknown. An
        // actual match still makes IN true.
        assertNull(truth(crit(num("5"), ComparisonType.IN, list(num("1"), NULL))));
        assertNull(truth(crit(num("5"), ComparisonType.NOT_IN, list(num("1"), NULL))));
        assertTrue(truth(crit(num("1"), ComparisonType.IN, list(num("1"), NULL))));
    }

    @Test
    void resolvesTablesByAliasThroughJoins() {
        // The tables form a chain: x joins a nested table n, n wraps y, and y joins z.
        SqlTable z = new SqlTable("c", "s", "tc", "z");
        SqlTable y = new SqlTable(null, null, "tb", "y", new SqlJoin(JoinType.INNER, z, null, false, false), null,
                null, null, null, null);
        SqlTable nested = new SqlTable("n", y);
        SqlTable x = new SqlTable(null, null, "ta", "x", new SqlJoin(JoinType.LEFT, nested, null, false, false), null,
                null, null, null, null);
        SqlSelectStatement s = new SqlSelectStatement(null);
        s.setTable(x);
        s.getColumns().add(new SqlGeneralColumn(z, "id", "zid"));

        // Alias lookup ignores case, and a table can be found by its name (tb) as well as its
        // alias. The search reaches tables inside nested joins.
        assertSame(z, s.getResolvedTable("Z"));
        assertSame(y, s.getResolvedTable("tb"));
        assertNull(s.getResolvedTable("nope"));
        // The column alias ZID matches without regard to case. The column belongs to table z, so
        // looking it up under x finds nothing.
        assertEquals("id", s.getResolvedColumn("z", "ZID").getColumnName());
        assertNull(s.getResolvedColumn("x", "zid"));
        // Only one join is reported even though y's join to z sits inside the nested table.
        assertEquals(1, s.getJoins().size());
    }
}
