/*
 * Represents a result column backed by an expression that reads no table. The expression is
 * evaluated each time its value, type or text is needed, and the alias names it in the result.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;

/**
 * A leaf over an expression that reads no table: a literal such as NULL or 1, or a parameter once
 * its value is bound. The alias names it in the result.
 */
public class NamedColumn extends QueryElement implements TreeNode {
    private final SqlExpression expression;

    public NamedColumn(SqlExpression expression, QueryNode parent, String alias) {
        super(alias, parent);
        this.expression = expression;
    }

    /**
     * The literal as the Java value of its type (a number literal "4" gives the Integer 4).
     */
    @Override
    public RowValueItem evaluateLiteral(DataRow row) throws Exception {
        SqlValue literal = this.expression.evaluate();
        Object value = literal.getOriginalValue();
        // A value that came back as text for a non-STRING type is converted to the Java value of
        // that type.
        if (value instanceof String && literal.getValueType() != SqlValueType.STRING) {
            // For example, a number literal whose original value is the string "4" is converted
            // with TypeConverter.DEFAULT into the Integer 4.
            value = TypeConverter.DEFAULT.parse((String) value, literal.getDataType(), 0);
        }
        // With no row, the flag from row.usesRsbTime is taken as false.
        return new ResultValue(value, literal.getDataType(), row != null && row.usesRsbTime());
    }

    @Override
    public boolean isConstantValue() {
        // The column is constant exactly when its expression can be evaluated on its own.
        return this.expression.isEvaluatable();
    }

    @Override
    public ColumnInfo getColumnInfo(int schemaType, int tableType) {
        // The type comes from evaluating the expression, and the precision is the default for that
        // type.
        int type = this.expression.evaluate().getDataType();
        return new ColumnInfo(getAliasName(), type, SqlTypeInfo.getPrecision(type));
    }

    @Override
    public String getText() {
        // The literal's text, with "NULL" passed to getValueAsString.
        return this.expression.evaluate().getValueAsString("NULL");
    }
}
