/*
 * An immutable PIVOT or UNPIVOT clause, with the type saying which one it is. The value and pivot
 * columns are held as columns, and columnList holds the items of the IN list. A null IN list
 * becomes an empty array. clone copies both columns and each list item.
 */
package cdata.sql;

/**
 * PIVOT (agg(value) FOR pivotColumn IN (v, ...)) [AS] alias, or UNPIVOT (value FOR pivotColumn IN
 * (c, ...)) alias.
 */
public class SqlPIVOT implements ISqlCloneable {
    private final PIVOTType type;
    private final SqlColumn valueColumn;
    private final SqlColumn pivotColumn;
    private final SqlExpression[] columnList;
    private final String alias;

    public SqlPIVOT(PIVOTType type, SqlColumn valueColumn, SqlColumn pivotColumn, SqlExpression[] columnList,
            String alias) {
        this.type = type;
        this.valueColumn = valueColumn;
        this.pivotColumn = pivotColumn;
        this.columnList = columnList == null ? new SqlExpression[0] : columnList;
        this.alias = alias;
    }

    public PIVOTType getType() {
        return type;
    }

    public SqlColumn getValueColumn() {
        return valueColumn;
    }

    public SqlColumn getPivotColumn() {
        return pivotColumn;
    }

    public SqlExpression[] getColumnList() {
        return columnList;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public Object clone() {
        return new SqlPIVOT(type, SqlExpression.copy(valueColumn), SqlExpression.copy(pivotColumn),
                SqlExpression.copy(columnList), alias);
    }
}
