/*
 * An immutable INTERVAL literal holding the optional sign, the value expression, and the start and
 * optional end field names as text.
 */
package cdata.sql;

/** INTERVAL [sign] value start_field [TO end_field]. */
public class SqlIntervalExpression extends SqlExpression {
    private final String sign;
    private final SqlExpression ivValue;
    private final String startField;
    private final String endField;

    public SqlIntervalExpression(String sign, SqlExpression ivValue, String startField, String endField) {
        this.sign = sign;
        this.ivValue = ivValue;
        this.startField = startField;
        this.endField = endField;
    }

    public String getSign() {
        return sign;
    }

    public SqlExpression getIvValue() {
        return ivValue;
    }

    public String getStartField() {
        return startField;
    }

    public String getEndField() {
        return endField;
    }

    @Override
    public Object clone() {
        // Only the value expression is cloned; the sign and field names are strings shared with
        // the original.
        return new SqlIntervalExpression(sign, copy(ivValue), startField, endField);
    }
}
