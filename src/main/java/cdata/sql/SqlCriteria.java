/*
 * Stores one comparison and evaluates it when its operands are constant. isEvaluatable decides
 * whether evaluate can work. evaluate then handles the fixed TRUE/FALSE and IS NULL cases, the
 * list forms IN, NOT IN and BETWEEN, LIKE through a regular expression, and plain comparisons
 * through compare. The package helpers isNull, bool and and also serve SqlCondition and
 * SqlConditionNot.
 */
package cdata.sql;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * A comparison left op right [ESCAPE escape]: IN takes a SqlExpressionList on the right, IS [NOT]
 * NULL and TRUE/FALSE take no right side, BETWEEN a list of the two bounds, CUSTOM the operator text.
 */
public class SqlCriteria extends SqlConditionNode {
    private final SqlExpression left;
    private final ComparisonType operator;
    private final String customOp;
    private final SqlExpression right;
    private final SqlExpression escape;

    public SqlCriteria(SqlExpression left, ComparisonType operator, SqlExpression right) {
        this(left, operator, null, right, null);
    }

    public SqlCriteria(SqlExpression left, ComparisonType operator, String customOp, SqlExpression right,
            SqlExpression escape) {
        this.left = left;
        this.operator = operator;
        this.customOp = customOp;
        this.right = right;
        this.escape = escape;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    public ComparisonType getOperator() {
        return operator;
    }

    public String getCustomOp() {
        return customOp;
    }

    public SqlExpression getEscape() {
        return escape;
    }

    /** SQL text of the operator; the custom text for CUSTOM, null for TRUE and FALSE. */
    public String getOperatorAsString() {
        switch (operator) {
            case EQUAL: return "=";
            case NOT_EQUAL: return "<>";
            case BIGGER: return ">";
            case BIGGER_EQUAL: return ">=";
            case SMALLER: return "<";
            case SMALLER_EQUAL: return "<=";
            case CUSTOM: return customOp;
            case TRUE: case FALSE: return null;
            // The remaining operators are spelled from the enum name, so IS_NOT_NULL gives IS NOT
            // NULL and NOT_LIKE gives NOT LIKE.
            default: return operator.name().replace('_', ' ');
        }
    }

    /** Column name of the left side, or null when it is not a column. */
    public String getResolvedLeftName() {
        return left instanceof SqlColumn ? ((SqlColumn) left).getColumnName() : null;
    }

    public boolean isLeftParameter() {
        return isParameter(left);
    }

    public boolean isRightParameter() {
        return isParameter(right);
    }

    private static boolean isParameter(SqlExpression e) {
        return e instanceof SqlValueExpression && ((SqlValueExpression) e).getParameterName() != null;
    }

    @Override
    public boolean isEvaluatable() {
        switch (operator) {
            case TRUE: case FALSE: return true;
            // The meaning of a CUSTOM operator is unknown here, so such a criteria is never
            // evaluated.
            case CUSTOM: return false;
            case IS_NULL: case IS_NOT_NULL: return left != null && left.isEvaluatable();
            default:
                // The right side and any escape must be constant as well; a null right side makes
                // the criteria not evaluatable, which also keeps evaluate from dereferencing it.
                return left != null && left.isEvaluatable() && constant(right) && (escape == null || escape.isEvaluatable());
        }
    }

    private static boolean constant(SqlExpression e) {
        if (e instanceof SqlExpressionList) {
            // Every list item must be present and evaluatable; an empty list counts as constant.
            for (SqlExpression item : ((SqlExpressionList) e).getExprList())
                if (item == null || !item.isEvaluatable())
                    return false;
            return true;
        }
        return e != null && e.isEvaluatable();
    }

    /** TRUE, FALSE, or NULL when the outcome is unknown (a NULL operand); NULL if not evaluatable. */
    @Override
    public SqlValue evaluate() {
        if (!isEvaluatable())
            return SqlValue.getNullValueInstance();
        switch (operator) {
            case TRUE: return bool(Boolean.TRUE);
            case FALSE: return bool(Boolean.FALSE);
            // IS NULL and IS NOT NULL never yield unknown: a NULL operand gives a definite answer.
            case IS_NULL: return bool(isNull(left.evaluate()));
            case IS_NOT_NULL: return bool(!isNull(left.evaluate()));
            default:
        }
        SqlValue l = left.evaluate();
        if (operator == ComparisonType.IN || operator == ComparisonType.NOT_IN || operator == ComparisonType.BETWEEN) {
            // A right side that is not a list acts as a one-item list, so IN with a single
            // expression behaves like an equality.
            SqlExpression[] items = right instanceof SqlExpressionList ? ((SqlExpressionList) right).getExprList()
                    : new SqlExpression[] { right };
            Boolean result;
            // BETWEEN needs exactly two bounds, or the result is unknown; 5 BETWEEN 1 AND 10 is
            // TRUE AND TRUE, and 0 BETWEEN 1 AND NULL is FALSE because 0 >= 1 fails even though
            // the upper test is unknown.
            if (operator == ComparisonType.BETWEEN)
                result = items.length != 2 ? null
                        : and(test(ComparisonType.BIGGER_EQUAL, l, items[0].evaluate()),
                                test(ComparisonType.SMALLER_EQUAL, l, items[1].evaluate()));
            else {
                // Starts FALSE; an unknown comparison makes it NULL but the search goes on, so 3
                // IN (NULL, 3) is TRUE while 3 IN (1, NULL) is NULL.
                result = Boolean.FALSE;
                for (SqlExpression item : items) {
                    Boolean eq = test(ComparisonType.EQUAL, l, item.evaluate());
                    if (eq == null)
                        result = null;
                    else if (eq) {
                        result = Boolean.TRUE;
                        break;
                    }
                }
                // Only a definite answer is negated, so 3 NOT IN (1, NULL) stays NULL.
                if (operator == ComparisonType.NOT_IN && result != null)
                    result = !result;
            }
            return bool(result);
        }
        if (operator == ComparisonType.LIKE || operator == ComparisonType.NOT_LIKE) {
            SqlValue r = right.evaluate();
            SqlValue esc = escape == null ? null : escape.evaluate();
            // An absent escape is allowed, but an escape expression that evaluates to NULL makes
            // the result unknown, like a NULL operand.
            if (isNull(l) || isNull(r) || esc != null && isNull(esc))
                return bool(null);
            String e = esc == null ? null : esc.getValueAsString("");
            // Only the escape's first character is used; an empty escape passes -1, which no char
            // equals, so escaping is turned off.
            boolean match = like(l.getValueAsString(""), r.getValueAsString(""), e == null || e.isEmpty() ? -1 : e.charAt(0));
            return bool(operator == ComparisonType.LIKE ? match : !match);
        }
        // Every other operator is a plain comparison; test gives null for an operator it has no
        // verdict for, and that becomes NULL.
        return bool(test(operator, l, right.evaluate()));
    }

    static boolean isNull(SqlValue v) {
        return v == null || v.getValueType() == SqlValueType.NULL;
    }

    static SqlValue bool(Boolean b) {
        return b == null ? SqlValue.getNullValueInstance() : new SqlValue(SqlValueType.BOOLEAN, b);
    }

    /** Three-valued AND: FALSE wins over unknown (null). */
    static Boolean and(Boolean a, Boolean b) {
        // FALSE AND NULL is therefore FALSE, while TRUE AND NULL is NULL.
        if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b))
            return Boolean.FALSE;
        return a == null || b == null ? null : Boolean.TRUE;
    }

    /** Compares two values; null when either is NULL or the operator is not a comparison. */
    static Boolean test(ComparisonType op, SqlValue l, SqlValue r) {
        if (isNull(l) || isNull(r))
            return null;
        return test(op, compare(l, r));
    }

    /** The comparison's verdict where c orders the left value before (below 0) or after the right; null for no comparison. */
    public static Boolean test(ComparisonType op, int c) {
        switch (op) {
            case EQUAL: return c == 0;
            case NOT_EQUAL: return c != 0;
            case BIGGER: return c > 0;
            case BIGGER_EQUAL: return c >= 0;
            case SMALLER: return c < 0;
            case SMALLER_EQUAL: return c <= 0;
            default: return null;
        }
    }

    /** Numbers compare by value when either side is a number and both read as numbers, else as text. */
    static int compare(SqlValue l, SqlValue r) {
        // Both sides are read as text first. For a NUMBER 10 against '9', BigDecimal gives 10 > 9,
        // where text order would put 10 first. BigDecimal.compareTo ignores scale, so 2.0 equals
        // 2.
        String ls = l.getValueAsString(""), rs = r.getValueAsString("");
        if (l.getValueType() == SqlValueType.NUMBER || r.getValueType() == SqlValueType.NUMBER) {
            try {
                return new BigDecimal(ls.trim()).compareTo(new BigDecimal(rs.trim()));
            } catch (NumberFormatException e) {
                // not both numbers: compare as text
            }
        }
        // Reached when neither side is a NUMBER or one side does not parse. If either side is
        // BOOLEAN, both are read as booleans, with false ordering before true.
        if (l.getValueType() == SqlValueType.BOOLEAN || r.getValueType() == SqlValueType.BOOLEAN)
            return Boolean.compare(l.getValueAsBool(false), r.getValueAsBool(false));
        // Otherwise the order is a case-sensitive String.compareTo over UTF-16 code units.
        return ls.compareTo(rs);
    }

    /** LIKE: % any run, _ one character; the escape character makes the next one literal. */
    static boolean like(String value, String pattern, int escape) {
        // Each literal character is quoted, so regex symbols such as . or * in the pattern match
        // only themselves. An escape character at the very end gets no escaping and is handled
        // like any other character.
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == escape && i + 1 < pattern.length())
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%')
                re.append(".*");
            else if (c == '_')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets % and _ match line breaks too; matches() requires the whole value to fit,
        // and matching is case-sensitive.
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    @Override
    public Object clone() {
        return new SqlCriteria(copy(left), operator, customOp, copy(right), copy(escape));
    }
}
