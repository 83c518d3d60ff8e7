/*
 * Base for column nodes: it stores a name, an alias, an owning table and an optional assigned
 * value, and derives the table name, the parameter test and the evaluated value from them. Name
 * lookups go through the case-insensitive equals(String). copyFrom copies every field, making
 * copies of the table and the value expression.
 */
package cdata.sql;

/**
 * A select-list item or column reference: name, alias, owning table and, for UPDATE SET and
 * INSERT column lists, the value expression assigned to it.
 */
public abstract class SqlColumn extends SqlExpression {
    private String name;
    private String alias;
    /**
     * Kept apart from alias because the package constructor can set it freely; the protected
     * constructor sets it exactly when alias is non-null.
     */
    private boolean hasAlias;
    private SqlTable table;
    private SqlExpression valueExpr;

    protected SqlColumn(String name, String alias) {
        this(null, name, alias, null, alias != null);
    }

    SqlColumn(SqlTable table, String name, String alias, SqlExpression valueExpr, boolean hasAlias) {
        this.table = table;
        this.name = name;
        this.alias = alias;
        this.valueExpr = valueExpr;
        this.hasAlias = hasAlias;
    }

    public String getColumnName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return hasAlias;
    }

    public SqlTable getTable() {
        return table;
    }

    /** Name of the owning table, or null when the column names none. */
    public String getTableName() {
        return table == null ? null : table.getName();
    }

    /** The value assigned to the column (UPDATE SET, INSERT), or null. */
    public SqlExpression getValueExpr() {
        return valueExpr;
    }

    /** The expression the column stands for; null for a plain column reference. */
    public SqlExpression getExpr() {
        return null;
    }

    /** Whether the assigned value is a parameter. */
    public boolean isValueParameter() {
        // True only for a SqlValueExpression that carries a parameter name; a literal or any other
        // expression gives false.
        return valueExpr instanceof SqlValueExpression && ((SqlValueExpression) valueExpr).getParameterName() != null;
    }

    /** The assigned value evaluated; NULL when there is none. */
    public SqlValue evaluateValue() {
        // Gives the NULL value instance, never Java null, when nothing is assigned.
        return valueExpr == null ? SqlValue.getNullValueInstance() : valueExpr.evaluate();
    }

    /** Whether the column has the given name (case-insensitive). */
    public boolean equals(String name) {
        // Overloads Object.equals rather than overriding it; a null stored name or a null argument
        // gives false, and a column named Id matches ID.
        return this.name != null && this.name.equalsIgnoreCase(name);
    }

    @Override
    protected void copyFrom(SqlExpression other) {
        SqlColumn o = (SqlColumn) other;
        name = o.name;
        alias = o.alias;
        hasAlias = o.hasAlias;
        table = copy(o.table);
        valueExpr = copy(o.valueExpr);
    }
}
